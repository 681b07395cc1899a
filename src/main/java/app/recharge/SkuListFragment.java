/*
 * Fragment that lists the products of one operator, narrowed by a pack position, and starts
 * DoTransactActivity for the tapped product. The view-building method reads operatorId, drawableId
 * and position from the bundle returned by getArguments(). filterSkus then picks the products, and each one
 * becomes a string map bound into a row by SimpleAdapter. On a tap, the row's sku text is matched
 * against the app's full product list, and the match is stored as the app's selectedSku before
 * the Intent is passed to startActivity.
 */
package app.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import brisabex.darc.ATRecargaApp;
import brisabex.darc.DoTransactActivity;
import brisabex.darc.Product;
import brisabex.darc.ws.SoapService;
import brisabex.saldopag0.R;

public class SkuListFragment extends Fragment {
    int drawableId;
    int operatorId;

    /**
     * Counts products whose type equals the given type; a null list counts as zero.
     */
    private int countByType(List<Product> productList, int type) {

        if (productList == null) {
            return 0;
        } else {
            int count = 0;
            Iterator<Product> it = productList.iterator();
            while (it.hasNext()) {
                if (it.next().productType == type) {
                    count++;
                }
            }
            return count;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Position 0 keeps type-0 products, or every product when the operator has none of type 0. Any
     * other position looks up the operator's carrier entry and keeps products whose skuCode starts
     * with a prefix of the pack at index position minus 1. If the operator has no carrier entry,
     * only type-1 products are kept.
     */
    List<Product> filterSkus(int selectedOperatorId, int selectedPackIndex) {
        List<Product> ret = new ArrayList<>();
        ATRecargaApp app = ATRecargaApp.getInstance();
        List<Product> skuList = app.getSkusByOperator(selectedOperatorId);

        int carrierIndex = 0;
        if (selectedPackIndex != 0) {
            SoapService.CarrierEntry selectedEntry = null;
            while (true) {
                // The scan stops at the first carrier whose operatorId matches, so later entries
                // for the same operator are ignored.
                if (carrierIndex >= app.carriersPacks.carriers.size()) {
                    break;
                } else if (app.carriersPacks.carriers.get(carrierIndex).cid == selectedOperatorId) {
                    selectedEntry = app.carriersPacks.carriers.get(carrierIndex);
                    break;
                } else {
                    carrierIndex++;
                }
            }
            if (selectedEntry == null) {
                for (Product product : skuList) {
                    if (product.productType == 1) {
                        ret.add(product);
                    }
                }
            } else {
                // Position 0 is the unfiltered view, so pack positions are one-based. Position 3
                // reads packs.get(2), and a position past the pack count throws
                // IndexOutOfBoundsException.
                int packListIndex = selectedPackIndex - 1;
                for (Product p : skuList) {
                    // Breaking after the first matching prefix adds each product at most once,
                    // even when several prefixes match.
                    Iterator it = selectedEntry.packs.get(packListIndex).skus.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (p.sku.startsWith((String) it.next())) {
                            ret.add(p);
                            break;
                        }
                    }
                }
            }
        } else {
            boolean hasProms = false;
            // hasProms is true only when no product has type 0; the list then falls back to every
            // product instead of showing nothing.
            if (countByType(skuList, 0) == 0) {
                hasProms = true;
            }
            Iterator<Product> iterator = skuList.iterator();
            while (iterator.hasNext()) {
                Product product = iterator.next();
                if (product.productType == 0 || hasProms) {
                    ret.add(product);
                }
            }
        }
        return ret;
    }

    public static SkuListFragment newInstance() {
        return new SkuListFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing key reads as 0 from the bundle, and position 0 selects the unfiltered list.
        this.operatorId = getArguments().getInt("operatorId");
        this.drawableId = getArguments().getInt("drawableId");
        int selectedPackIndex = getArguments().getInt("position");

        List<Product> skuList = filterSkus(this.operatorId, selectedPackIndex);

        ArrayList<HashMap<String, String>> AllSkus = new ArrayList<>();
        Iterator<Product> it = skuList.iterator();
        while (it.hasNext()) {
            Product sku = it.next();
            HashMap<String, String> hashTemp = new HashMap<>();
            hashTemp.put("txt", sku.name);
            hashTemp.put("cur", String.valueOf(sku.amount));
            // Every row gets the same drawableId, stored as text because the adapter binds string
            // values.
            hashTemp.put("flag", Integer.toString(this.drawableId));
            hashTemp.put("sku", sku.sku);
            AllSkus.add(hashTemp);
        }
        // from and to are paired by position, so flag binds to R.id.flag, txt to R.id.txt, cur to
        // R.id.cur and sku to R.id.sku.
        String[] from = {"flag", "txt", "cur", "sku"};

        int[] to = {R.id.flag, R.id.txt, R.id.cur, R.id.sku};

        View rootView = inflater.inflate(R.layout.fragment_skuslist, container, false);
        ListView skuview = (ListView) rootView.findViewById(R.id.commonListView);
        skuview.setAdapter(new SimpleAdapter(getActivity().getBaseContext(), AllSkus, R.layout.skuview_layout, from, to));
        skuview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ATRecargaApp app = ATRecargaApp.getInstance();
                // The tap is resolved by sku code against app.getSkus(), not against the filtered
                // list or the row position, so the row's sku TextView must hold the skuCode.
                List<Product> skuList = app.getSkus();
                String selectedSku = ((TextView) view.findViewById(R.id.sku)).getText().toString();
                Iterator<Product> it = skuList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Product sku = it.next();
                    // Only the first product with a matching code is selected; if none matches,
                    // nothing happens.
                    if (sku.sku.equals(selectedSku)) {
                        // selectedSku is stored on the app before the Intent is built and
                        // handed to startActivity, so it is in place by then.
                        app.selectedSku = sku;
                        Intent i = new Intent(SkuListFragment.this.getActivity(), DoTransactActivity.class);
                        SkuListFragment.this.startActivity(i);
                        break;
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
