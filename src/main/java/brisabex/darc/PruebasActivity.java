/*
 * Test screen with two hooks: a button handler that asks for the balance of the stored user on a
 * new thread and only logs the answer, and an onCreate that passes "Tab 1" and "Tab 2" to the
 * PackId TabLayout and creates a ListView backed by a ten-row placeholder adapter.
 */
package brisabex.darc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;

import brisabex.darc.ws.transactWs;
import brisabex.saldopag0.R;

import org.xmlpull.v1.XmlPullParserException;

public class PruebasActivity extends Activity {

	private String logTag = "brisabex pruebas";

	/**
	 * Runs getBalance on a new Thread so the click handler returns at once, using the username and
	 * password held by ATRecargaApp; after IOException or XmlPullParserException the stack trace
	 * is printed and "null" is logged instead.
	 */
	public void OnClickBtnAceptar(View v){
	    new Thread(new Runnable(){ public void run(){
			transactWs ws = new transactWs();
			String res = null;

			try {
				res = ws.getBalance( ATRecargaApp.getInstance().username,  ATRecargaApp.getInstance().password );
			} catch (IOException e) {
				e.printStackTrace();
				res = null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				res = null;
			}
			Log.d( logTag, "" + res );
	    }}
	    ).start();	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pruebas);
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		TabLayout tabLayout=(TabLayout)findViewById(R.id.PackId);
		tabLayout.addTab(tabLayout.newTab().setText("Tab 1"));
		tabLayout.addTab(tabLayout.newTab().setText("Tab 2"));
		
		TabLayout.Tab g1 = tabLayout.getTabAt(0);
		// Any exception from this call is caught and ignored so the rest of onCreate still runs.
		try{
			g1.getOrCreateBadge().setNumber(10);
		}catch(Exception e){
			
		}

		ListView v = new ListView(this);
		v.setAdapter( new PlaceholderAdapter() );
		
		// All three callbacks are empty, so the registered listener does nothing.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override  public void onTabSelected(TabLayout.Tab tab) {}
			@Override  public void onTabUnselected(TabLayout.Tab tab) {}
			@Override  public void onTabReselected(TabLayout.Tab tab) {}
		});
	}

	/**
	 * Fixed ten-row adapter whose items are the strings "position0" to "position9".
	 */
	class PlaceholderAdapter extends BaseAdapter{
	    @Override
	    public int getCount() {
	        return 10;
	    }
	    @Override
	    public Object getItem(int position) {
	        return "position" + position;
	    }
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view=convertView;

	        // A new row is inflated only when there is no recycled convertView; the texts are set
	        // on either, for this position.
	        if (view == null) {
	        	view = getLayoutInflater().inflate(R.layout.product_list_item, parent, false );
	        }
	        ((TextView)view.findViewById(R.id.ciaName)).setText("Product "+position);
	        ((TextView)view.findViewById(R.id.amount)).setText("Monto $"+position);
	        ((TextView)view.findViewById(R.id.gralInfo)).setText("Desc "+position);
	        
	        return(view);
	    }
	}
}
