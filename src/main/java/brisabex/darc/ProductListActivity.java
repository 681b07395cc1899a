/*
 * Shows the product list for one operator and lets the user filter it with three checkboxes before
 * picking a product to transact. A static catalog, built once by initCatalog, maps an operator id
 * to a ProductGroupList whose ProductFilter entries tie a checkbox id to a label and SKU prefixes.
 * onCreate reads the operator id from the Intent, relabels the checkboxes from that catalog, then
 * fills the adapter from filterProducts. Each checkbox click reruns filterProducts and swaps the
 * adapter's name array. Rows are matched back to Product objects by name, and a tapped row stores
 * the product on the shared app object before opening DoTransactActivity.
 */
package brisabex.darc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import brisabex.saldopag0.R;
import app.util.OrderedMap;

public class ProductListActivity extends Activity {
	ATRecargaApp app;
	ListView listView;
	ProductAdapter adapter;
	/**
	 * Operator whose products are listed; 0, the default when the Intent extra is missing or not a
	 * number, lets products of every operator through and matches no catalog key.
	 */
	int operatorId;

	/**
	 * Static, so one catalog is shared by every instance and built only once; keys are the
	 * operator ids 920 and 1002, values are ProductGroupList objects.
	 */
	static OrderedMap productGroups;
	/**
	 * One filter group: the checkbox that enables it, the label shown on that checkbox, and the
	 * SKU prefixes (Strings) that belong to it.
	 */
	static public class ProductFilter {
		public int checkboxId;
		public String label;
		public List prefixes;
		/**
		 * True when sku begins with any prefix, e.g. "VCEL10" matches "VCEL"; an empty prefix list
		 * gives false.
		 */
		public Boolean startsWithPrefix( String sku ){
			for(int i = 0; i < prefixes.size(); i++){
				if( sku.startsWith((String)prefixes.get(i)) ){
					return true;
				}
			}
			return false;
		}
	}
	/**
	 * Raw list of ProductFilter for one operator, searched linearly by checkbox id.
	 */
	static public class ProductGroupList extends ArrayList {
		/**
		 * Only the first group with this checkbox id is tested, and false is returned when no
		 * group uses that id.
		 */
		public Boolean matchesPrefix( String sku, int checkboxId ){
			for(Iterator iter = this.iterator(); iter.hasNext();) {
				ProductFilter item = (ProductFilter) iter.next();
				if( item.checkboxId == checkboxId ){ 
					return item.startsWithPrefix(sku);
				}
            }
			return false;
		}
		/**
		 * Returns null when no group uses the checkbox id, which updateCheckboxes checks before
		 * relabelling.
		 */
		public ProductFilter findGroup( int checkboxId ){
			for(Iterator iter = this.iterator(); iter.hasNext();) {
				ProductFilter item = (ProductFilter) iter.next();
				if( item.checkboxId == checkboxId ){ 
					return item;
				}
            }
			return null;
		}
	}
	/**
	 * Builds the catalog on the first call only; later calls return at once because productGroups
	 * is already set. Each operator gets one group per checkbox id, three in all.
	 */
	static void initCatalog(){
		if( productGroups != null ) return;
		productGroups = new OrderedMap();
	
		ProductGroupList l = new ProductGroupList();
		ProductFilter p;
		p = new ProductFilter();
		p.label = "Movilidad";
		p.checkboxId = R.id.checkbox_paquete;
		p.prefixes = new ArrayList();
		p.prefixes.add("VACEL");
		p.prefixes.add("VCEL");
		l.add( p );

		p = new ProductFilter();
		p.label = "Internet de casa";
		p.checkboxId = R.id.checkbox_ta;
		p.prefixes = new ArrayList();
		p.prefixes.add("VAINT");
		p.prefixes.add("VINT");
		l.add( p );
		
		p = new ProductFilter();
		p.label = "Internet movil";
		p.checkboxId = R.id.checkbox_paquete2;
		p.prefixes = new ArrayList();
		p.prefixes.add("VIM");
		l.add( p );		
		
		productGroups.put(920, l);
		
		l = new ProductGroupList();
		p = new ProductFilter();
		p.label = "Prepago & Anticipado";
		p.checkboxId = R.id.checkbox_paquete;
		p.prefixes = new ArrayList();
		p.prefixes.add("FCP");
		p.prefixes.add("FPA");		
		l.add( p );
		
		p = new ProductFilter();
		p.label = "Internet";
		p.checkboxId = R.id.checkbox_ta;
		p.prefixes = new ArrayList();
		p.prefixes.add("FHBB");
		p.prefixes.add("FMIFI");
		l.add( p );
		
		p = new ProductFilter();
		p.label = "Adicionales";
		p.checkboxId = R.id.checkbox_paquete2;
		p.prefixes = new ArrayList();
		p.prefixes.add("FAPA600");
		p.prefixes.add("FAPA1050");
		p.prefixes.add("FAPA1500");
		p.prefixes.add("FAPA1000");
		p.prefixes.add("FAPA2000");
		p.prefixes.add("FAPA2800");
		l.add( p );
		
		
		productGroups.put(1002, l);	
		
	}
	/**
	 * Returns the names of the operator's products that the current checkbox states allow, or a
	 * one-element message array when the app or its SKU list is null.
	 */
	private String[] filterProducts(){
		if( app == null || app.getSkus() == null ){
			return new String[]{"No se pudo recuperar la lista de productos. La plataforma soporta transact?"};
		}
		// checkbox_paquete and checkbox_paquete2 each enable their own group.
		boolean filterLDN = ((CheckBox)findViewById(R.id.checkbox_paquete)).isChecked();
		boolean filterLDN2 = ((CheckBox)findViewById(R.id.checkbox_paquete2)).isChecked();
		boolean filterLINEATAE = ((CheckBox)findViewById(R.id.checkbox_ta)).isChecked();
		
		ProductGroupList plist = null;

		// Without a catalog entry plist stays null and filtering falls back to productType.
		if( productGroups.containsKey( operatorId )  ){
			plist = (ProductGroupList)productGroups.get(operatorId);
		}

		List skus = app.getSkus();
		List rl = new ArrayList();

		for(int i = 0; i < skus.size(); i++){
			Product p = (Product)skus.get(i);
			// An operatorId of 0 lets every product through this check.
			if ( p.operatorId == operatorId || operatorId == 0 ){
				if( plist != null ){
					// The three tests are independent, so a SKU matching prefixes of two enabled
					// groups is added once per group. With operator 920 and only checkbox_ta
					// checked, "VINT5" passes the second test and is added, while "VIM2" is
					// skipped because filterLDN is false.
					if( filterLDN && plist.matchesPrefix(p.sku, R.id.checkbox_paquete ) ){ rl.add( p.name ); }
					if( filterLINEATAE && plist.matchesPrefix(p.sku, R.id.checkbox_ta ) ){ rl.add( p.name ); }
					if( filterLDN2 && plist.matchesPrefix(p.sku, R.id.checkbox_paquete2 ) ){ rl.add( p.name ); }
				}else{
					// product type 0 is shown with the airtime checkbox, type 1 with the package checkboxes
					if ( p.productType == 0  && filterLINEATAE ){ rl.add(p.name); }
					else if ( p.productType == 1 && filterLDN ){ rl.add(p.name); }
				}
			}
		}
		// Copies the collected names into a typed array for the adapter.
		String l[] = new String[rl.size()];
		rl.toArray(l);
		return l;
	}	
	
	/**
	 * Holds the filtered product names; each row is built from the Product looked up by its name.
	 */
	public class ProductAdapter extends BaseAdapter {
		private ProductListActivity activity;
		public String[] items;
		private LayoutInflater inflater=null;
				
		public ProductAdapter(ProductListActivity a, String[] items, int[] drawables) {
			activity = a;
			this.items = items;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * Scans from the end of the SKU list, so when names repeat the last matching Product is
		 * returned; null when none matches or there is no SKU list.
		 */
		private Product findProduct( String productName ){
			if( app == null || app.getSkus() == null ) return null;
			for(int i = app.getSkus().size()-1; i >= 0; i--){
				Product a = (Product)app.getSkus().get(i);
				if ( a.name.equals(productName) ) return a;
			}
			return null;
		}
		/**
		 * Rebuilds the name word by word, dropping words that are a $ followed by a number and
		 * keeping other $ words without the sign; "Paquete $50 $Plus" gives "Paquete Plus " with a
		 * trailing space.
		 */
		public String getDisplayName(int position){
			String split[] = items[position].split(" ");
			String rv = "";
			for(int i = 0; i < split.length; i++){
		        if (split[i].startsWith("$")) {
		            split[i] = split[i].substring(1);
		            try{
		            	Double.parseDouble(split[i]);
		            }catch( Exception e ){
		                rv += split[i] + " ";
		            }
		        }else{
	                rv += split[i] + " ";		        	
		        }
		    }
		    return rv;
		}
		public void setItems( String[] newItems ){
			items = newItems;
		}
			
		public int getCount() {
			return items.length;
		}

		/**
		 * Returns the position itself, not the name.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh row on every call without reusing convertView, and fills the name, the
		 * amount (the int cast drops any fraction) and the info from the matching Product. A row
		 * with no Product, such as the message shown without a SKU list, shows only its text.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vi=inflater.inflate(R.layout.product_list_item, null);

			Product myProduct = findProduct( items[position] ); 
			
			((TextView)vi.findViewById(R.id.ciaName)).setText(getDisplayName(position));
			if( myProduct == null ) return vi;
			((TextView)vi.findViewById(R.id.amount)).setText((int)myProduct.amount+"");
			((TextView)vi.findViewById(R.id.gralInfo)).setText(myProduct.info);

			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chosen Product travels through the shared app object rather than the
					// Intent, so it is set before DoTransactActivity starts; position is final so
					// the listener can read it.
					outerActivity().app.selectedSku = findProduct( items[position] );
					Intent transactIntent = new Intent( activity, DoTransactActivity.class);
					startActivity(transactIntent);
				}
			});
			return vi;
		}
		/**
		 * Gives the anonymous click listener access to the enclosing activity's app field.
		 */
		final ProductListActivity outerActivity() {
			return ProductListActivity.this;
		}

	}	

	
	
	/**
	 * Relabels the checkboxes from the catalog entry for operatorId, showing checkbox_paquete2
	 * only when the entry has a group for it. Without an entry it restores the default string
	 * labels and hides and unchecks checkbox_paquete2, so only checkbox_paquete then filters
	 * packages.
	 */
	void updateCheckboxes( Integer operatorId ){
		if( productGroups.containsKey( operatorId )  ){
			ProductGroupList plist = (ProductGroupList)productGroups.get(operatorId);
			ProductFilter founf = plist.findGroup(R.id.checkbox_paquete);
			if( founf != null ) ((CheckBox)findViewById(R.id.checkbox_paquete)).setText(founf.label);
			founf = plist.findGroup(R.id.checkbox_ta);
			if( founf != null ) ((CheckBox)findViewById(R.id.checkbox_ta)).setText(founf.label);
			founf = plist.findGroup(R.id.checkbox_paquete2);
			if( founf != null ){
				((CheckBox)findViewById(R.id.checkbox_paquete2)).setVisibility( View.VISIBLE );
				((CheckBox)findViewById(R.id.checkbox_paquete2)).setText(founf.label);
			}
		}else{
			((CheckBox)findViewById(R.id.checkbox_paquete)).setText(R.string.ver_paquetes);
			((CheckBox)findViewById(R.id.checkbox_ta)).setText(R.string.ver_tiempo_aire);
			((CheckBox)findViewById(R.id.checkbox_paquete2)).setVisibility( View.GONE );
			((CheckBox)findViewById(R.id.checkbox_paquete2)).setChecked( false );
		}
	}
	
	/**
	 * Reruns the filter on each checkbox click and replaces the adapter's array;
	 * notifyDataSetChanged makes the ListView redraw with the new count.
	 */
	public void onCheckboxClicked( View v ) {
		String productList[] = filterProducts();
		adapter.setItems(productList);
		adapter.notifyDataSetChanged();
	}		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);
		setTitle("Seleccione producto");
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		// Must run before updateCheckboxes and filterProducts, which both read productGroups.
		initCatalog();
		
		app = ATRecargaApp.getInstance();
		
		operatorId = 0;
				
        try{
        	// A missing or non-numeric extra throws and is ignored, leaving operatorId at 0.
        	operatorId = Integer.parseInt( getIntent().getStringExtra("operator_id") );
        }catch( Exception e ){ 
        }
        
        updateCheckboxes( operatorId );
        
        // Falls back to R.drawable.emerald when no drawable_id extra is sent.
        int drawable_id = getIntent().getIntExtra("drawable_id", R.drawable.emerald );
        ((ImageView)findViewById(R.id.imageView1)).setImageResource( drawable_id );

		// Exceptions while building the list are caught and ignored so onCreate still finishes.
		try{
			listView = (ListView)findViewById( R.id.productsListView );
			String productList[] = filterProducts();
			adapter = new ProductAdapter(this, productList,null );
			listView.setAdapter(adapter);
		}catch( Exception e ){
			
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recarga, menu);
		return true;
	}
}
