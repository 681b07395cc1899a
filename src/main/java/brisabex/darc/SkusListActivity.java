/*
 * Shows one operator's products as a swipeable tab pager. Tabs come first from product type 0 in
 * the SKU list, if any exist, then from each pack of the matching carrier in the application's
 * carriersPacks. If only one tab or none results, a data tab is added. The final tab count, operator
 * id and drawable id go to OperatorPagerAdapter. Without carriersPacks the screen opens
 * ProductListActivity instead and never sets an adapter.
 */
package brisabex.darc;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import brisabex.darc.ws.SoapService;
import brisabex.saldopag0.R;

public class SkusListActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private int operatorId;
    private int drawableId;

    /**
     * Counts SKUs matching both operator and product type. An exception returns the count reached
     * so far, which is 0 for a null list.
     */
    private int countSkus(int operatorId, int productType){
        List skus = ATRecargaApp.getInstance().getSkus();
        int res = 0;
        try {
            for(Product p : (List<Product>) skus){
                if(p.operatorId==operatorId && p.productType==productType)
                    res++;
            }
        }
        catch (Exception e){
        }
        return res;
    }

    private void setupTabs(){
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps up to three pages on each side of the current one alive, so switching between tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(3);

        // Keep the selected tab in sync with page swipes
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Together with the page listener above, this keeps the tabs and the pager in sync in both
        // directions.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
        populateTabs();
    }

    private void populateTabs(){
        ATRecargaApp app = ATRecargaApp.getInstance();
        // Without carriersPacks there are no carrier packs, so the screen hands off to
        // ProductListActivity with the operator id as a String extra and the drawable id as an int.
        if (app.carriersPacks==null){
            Intent i = new Intent(this, ProductListActivity.class);
            i.putExtra("operator_id", ""+operatorId);
            i.putExtra("drawable_id", drawableId);
            startActivity(i);
            return;
        }
        int skuCount = countSkus(operatorId, 0);
        if (skuCount>0){
            TabLayout.Tab skus = tabLayout.newTab().setText(R.string.tiempo_aire);
            tabLayout.addTab(skus);
        }

        // Only the first carrier whose cid matches adds its packs, one tab per pack.
        for (SoapService.CarrierEntry me : app.carriersPacks.carriers){
            if (me.cid==operatorId){
                for (SoapService.CarrierPack p: me.packs){
                    TabLayout.Tab skus = tabLayout.newTab().setText(p.pack);
                    tabLayout.addTab(skus);
                }
                break;
            }
        }
        // For example, airtime with no packs gives 1 tab, and the data tab makes 2. No airtime and
        // no packs gives 0, and the data tab makes 1.
        if(tabLayout.getTabCount() <= 1){
            TabLayout.Tab skus = tabLayout.newTab().setText(R.string.datos);
            tabLayout.addTab(skus);
        }

        final OperatorPagerAdapter adapter = new OperatorPagerAdapter(
                getSupportFragmentManager(), tabLayout.getTabCount(), operatorId, drawableId);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skuslist);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Stays 0 when the extra is missing or not numeric, since parseInt's exception is
        // swallowed.
        operatorId = 0;
        try {
            operatorId = Integer.parseInt(getIntent().getStringExtra("operator_id"));
        }catch (Exception e){

        }
        try {
            // Falls back to the emerald drawable when no int extra is present.
            drawableId = getIntent().getIntExtra("drawable_id", R.drawable.emerald);
        }catch (Exception e){

        }
        setupTabs();
    }
}
