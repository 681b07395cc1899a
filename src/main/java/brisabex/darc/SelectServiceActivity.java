/*
 * Lists products from the application's SKU list whose productType is not 0, filtered by a
 * case-insensitive name search. Tapping a row stores that product as the application's selectedSku
 * and opens DoTransactActivity with its operator id. The list starts with every such product and
 * is filtered again after each text change.
 */
package brisabex.darc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

import brisabex.saldopag0.R;

public class SelectServiceActivity extends AppCompatActivity {

    ServiceAdapter adapter;
    /**
     * Set by this activity's first adapter only, so later adapters reuse it.
     */
    private LayoutInflater inflater = null;
    ListView listView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        adapter = new ServiceAdapter(this);
        adapter.filterByName("");
        listView = (ListView) findViewById(R.id.servicios_list_view);
        listView.setAdapter(adapter);

        final EditText inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // When user changed the Text
                adapter.filterByName(inputSearch.getText().toString());
                // The filter changes the backing list in place, so the list view must be told to
                // redraw it.
                adapter.notifyDataSetChanged();
            }
        });
    }
    class ServiceAdapter extends BaseAdapter {
        List services  = new ArrayList();

        public ServiceAdapter(Context context) {
            if(inflater == null)
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * Rebuilds the list from scratch using a lowercase substring match. For example, "abc"
         * matches "XABCY", and an empty string keeps every product whose type is not 0. On any
         * exception, such as a null SKU list, it returns with the list cleared or only partly
         * filled.
         */
        public void filterByName(String name){
            String lname = name.toLowerCase();
            services.clear();
            try {
                for(Product p: (List<Product>) ATRecargaApp.getInstance().getSkus()){
                    if (p.productType!=0)
                        if (p.name.toLowerCase().contains(lname))
                            services.add(p);
                }
            }
            catch(Exception e) {
                return;
            }
        }
        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The product is stored as the row's tag so the click listener reads it from the
            // tapped view. Both tag and listener are reset on each call, so recycled rows act on
            // their current product.
            Product p = (Product) services.get(position);
            if (p==null)
                return null;
            View rowView;

            rowView = (convertView != null)? convertView :  inflater.inflate(R.layout.select_service_row, null);
            rowView.setTag(p);

            ((TextView)rowView.findViewById(R.id.selservice_info)).setText(p.info);
            ((TextView)rowView.findViewById(R.id.selservice_name)).setText(p.name);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ATRecargaApp.getInstance().selectedSku = (Product) view.getTag();
                    Intent i = new Intent(view.getContext(), DoTransactActivity.class);
                    // The operator id is sent as a String extra; the full product travels through
                    // selectedSku instead.
                    i.putExtra("operator_id", ""+ATRecargaApp.getInstance().selectedSku.operatorId );
                    startActivity(i);

                }
            });
            return rowView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
