/*
 * Main menu screen that routes button taps to other screens, shows a page in an embedded WebView
 * and fetches account balances. A balance request shows the progress bar, then runs BalanceFetcher
 * on a new thread. BalanceFetcher queries each platform over SOAP, parses the reply text into
 * CarrierBalance entries and posts itself to the activity's handler. That handler was created in
 * onCreate on the UI thread; it hides the progress bar and opens a dialog whose list is filled by
 * CarrierBalanceAdapter. Several actions read or set shared fields on the ATRecargaApp singleton,
 * such as the login flag and the selected platform.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import brisabex.saldopag0.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.transport.HttpTransportSE;
import util.ConnectionSetup;

public class MainActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		// When the app-wide login flag is set, ChangePassword is opened and onCreate returns
		// before any layout or handler is set up, so none of the view code below runs in that
		// case.
		if (ATRecargaApp.getInstance().isLoggedIn)
		{
			this.startActivity(new Intent(MainActivity.this, ChangePassword.class));
			return;
		}

		// An EXIT extra of true closes the shared printer and asks the activity to finish.
		if (this.getIntent().getBooleanExtra("EXIT", false)) {
			ATRecargaApp.getInstance().printer.close();
			this.finish();
		}

		// Window features must be requested before setContentView, so this call and the fullscreen
		// flags come before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main_menu);

        // The handler is created here, on the UI thread, so messages posted from the background
        // BalanceFetcher are handled where views may be touched. The fetcher posts what 2 with
        // itself as obj, or what 1 to show its text message instead.
        handler = new Handler(Looper.myLooper()){
		public void handleMessage(Message msg) {
			// an answer that arrives after the screen is gone has no window to show on
			if (isDestroyed()) return;
			MainActivity.this.hideProgress();

			BalanceFetcher bf = (BalanceFetcher)msg.obj;
			switch(msg.what){
			case 1:
                ((TextView)MainActivity.this.findViewById(R.id.balanceTextView)).setText(bf.message);
				break;
			case 2:	 //estado del saldo
				// For what 2 the parsed list goes to the dialog, and the status text set by
				// OnClickGetBalance is cleared.
				MainActivity.this.showBalanceDialog(bf.balances);
                ((TextView)MainActivity.this.findViewById(R.id.balanceTextView)).setText("");
				break;
			}
		}
		};

		// The payment-notification buttons are hidden when the app-wide timeout value is 1; any
		// exception from looking up these views is ignored.
		try{
			final Button notBtn = (Button) this.findViewById(R.id.notificar_pago);
		if (ATRecargaApp.getInstance().timeoutSeconds == 1)
        {
			((Button) this.findViewById(R.id.notificar_pago)).setVisibility(View.GONE);
			((Button) this.findViewById(R.id.status_notificacion)).setVisibility(View.GONE);
		}}
		catch (Exception e){}

        // With more than one platform, the same two buttons are also hidden.
        if (ATRecargaApp.Platform.values().length > 1)
        {
			try{
				((Button)this.findViewById(R.id.notificar_pago)).setVisibility(View.GONE);
				((Button)this.findViewById(R.id.status_notificacion)).setVisibility(View.GONE);
			}
			catch (Exception e){}
        }

        this.findViewById(R.id.gotoPrimeraRecargaImageButton).setVisibility(View.GONE);

        loadWebView();

		checkAppState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// This item is consumed without any action, so returning true stops further menu handling.
		case R.id.en_personal_gps:
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Assigned in onCreate; BalanceFetcher reaches it through its activity field to post results.
	 */
	Handler handler = null;

	/**
	 * Collects balances off the UI thread. message holds the latest text result, and balances
	 * accumulates CarrierBalance items across all platforms; the handler reads both after run
	 * posts this object.
	 */
	class BalanceFetcher implements Runnable {
		public MainActivity activity;
		private double balance = -1;
		public String message = "";
        public List balances = new ArrayList();

		public BalanceFetcher(MainActivity act) {
			activity = act;
		}

		@Override
		public void run() {
            int platformCount = ATRecargaApp.Platform.values().length;
            // Each platform is queried in turn; a failure on one only sets message and moves on to
            // the next.
            for (ATRecargaApp.Platform platform : ATRecargaApp.Platform.values())
            {
                try {
                    String serviceUrl = ATRecargaApp.getInstance().getWsUrl(platform);
                    SoapObject request = new SoapObject("http://brisabex.org/", "GetBalance");
                    String user = ATRecargaApp.getInstance().username;
                    String password = ATRecargaApp.getInstance().password;
                    request.addProperty("user", user);
                    request.addProperty("password", password);

                    // The envelope carries the request into the transport call and holds the
                    // response that is read right after it.
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    ConnectionSetup.prepare();
                    new HttpTransportSE(serviceUrl).call("http://brisabex.org/GetBalance", envelope);
                    // The response is handled as plain text and searched for tags by index rather
                    // than parsed as XML.
                    String decoded = ((SoapPrimitive) envelope.getResponse()).toString();

                    // US currency format, so 12.5 becomes $12.50.
                    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);

                    // Single-balance reply: the text between <global> and </global> is parsed as a
                    // double, so <global>12.5</global> gives the message Balance $12.50.
                    int tagIdx = decoded.indexOf("<global>");
                    if (tagIdx >= 0) {
                        tagIdx += "<global>".length();
                        decoded = decoded.substring(tagIdx);

                        String balanceStr = decoded.substring(0, decoded.indexOf("</global>"));
                        double balance = Double.parseDouble(balanceStr);
                        message = "Balance " + format.format(balance);

                        // With only one platform the entry is labelled Balance; otherwise it takes
                        // the platform name so entries from different platforms can be told apart.
                        if (platformCount == 1)
                            balances.add(new CarrierBalance("Balance", balance));
                        else
                            balances.add(new CarrierBalance(platform.toString(), balance));

                    } else {
                        // Otherwise a <root> reply lists one <carrier> element per carrier. A
                        // reply with neither tag becomes the message as-is, and no entry is added
                        // for that platform.
                        tagIdx = decoded.indexOf("<root>");
                        if (tagIdx < 0) {
                            message = decoded;
                            continue;
                        }

                        // The message is rebuilt from the carriers, one line per carrier.
                        message = "";

                        tagIdx += "<root>".length();
                        decoded = decoded.substring(tagIdx);
                        // At the end of each pass decoded is cut just past </carrier>, so the next
                        // indexOf finds the following carrier.
                        while ((tagIdx = decoded.indexOf("<carrier>")) >= 0) {
                            tagIdx += "<carrier>".length();
                            // a malformed carrier entry ends parsing for this platform
                            try {
                                String carrierString = decoded.substring(tagIdx);

                                // A carrier without <name> gets an empty name, and a carrier
                                // without <balance> gets a balance of 0.
                                String carrierName = "";
                                double balance = 0.0f;

                                tagIdx = carrierString.indexOf("<name>");
                                if (tagIdx >= 0) {
                                    tagIdx += "<name>".length();
                                    carrierString = carrierString.substring(tagIdx);
                                    tagIdx = carrierString.indexOf("</name>");

                                    carrierName = "";
                                    carrierName += carrierString.substring(0, tagIdx);
                                    carrierString = carrierString.substring(tagIdx + "</name>".length());
                                }

                                tagIdx = carrierString.indexOf("<balance>");
                                if (tagIdx >= 0) {
                                    tagIdx += "<balance>".length();
                                    carrierString = carrierString.substring(tagIdx);
                                    tagIdx = carrierString.indexOf("</balance>");
                                    String balanceStr = carrierString.substring(0, tagIdx);
                                    balance = Double.parseDouble(balanceStr);
                                    carrierString = carrierString.substring(tagIdx + "</balance>".length());
                                }
                                tagIdx = carrierString.indexOf("</carrier>");
                                decoded = carrierString.substring(tagIdx + "</carrier>".length());
                                balances.add(new CarrierBalance(carrierName, balance));

                                // Pads short names with tabs so the amounts line up in the text
                                // message. A 4-character name gets (16-4)/2+1 = 7 tabs, a
                                // 15-character name gets 1 tab, and names of 16 or more characters
                                // get none. Padding happens after the CarrierBalance is added, so
                                // the dialog list shows the unpadded name.
                                if (carrierName.length() < 16) {
                                    int tabs = (16 - carrierName.length()) / 2 + 1;
                                    while (tabs-- > 0)
                                        carrierName = carrierName + "\t";
                                }

                                message += carrierName + format.format(balance) + "\n";
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any network or parse failure for this platform replaces message with the
                    // exception text.
                    message = ex.getMessage();
                }
            }
            // Posted once, after all platforms, as what 2 so the handler opens the balances
            // dialog, or as what 1 to show the message when no platform gave a balance.
            activity.handler.obtainMessage(balances.isEmpty() ? 1 : 2, this).sendToTarget();
        };
	}

	private void checkAppState() {
	}

	public void OnClickCambioPassword(View view) {
		startActivity(new Intent(this.getApplicationContext(), ChangePassword.class));
	}

	/**
	 * Shows progress and a status text, then starts one new thread per tap; the handler later
	 * hides the progress bar and clears the text.
	 */
	public void OnClickGetBalance(View view) {
		showProgress();

        ((TextView) findViewById(R.id.balanceTextView)).setText("obteniendo balance...");
        
		try {
			new Thread(new BalanceFetcher(this)).start();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a plain Dialog from balance_dialog; its button only dismisses it. Entries appear in
	 * the order BalanceFetcher added them.
	 */
	private void showBalanceDialog(List balances) {
		final Dialog balanceDialog = new Dialog(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.balance_dialog, null);

        ListView listView = (ListView)dialogView.findViewById(R.id.BalancesListView);
        Button applyBtn =  (Button)dialogView.findViewById(R.id.applyButton);


        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balanceDialog.dismiss();
            }
        });

        listView.setAdapter(new CarrierBalanceAdapter(this, balances));

        balanceDialog.setTitle("SALDO");
        balanceDialog.setContentView(dialogView);
        balanceDialog.show();
    }

    /**
     * Adapter over a list of CarrierBalance objects. getView casts each element, so the list must
     * hold only that type.
     */
    static class CarrierBalanceAdapter extends BaseAdapter{
        List items;
        Context context;

        public CarrierBalanceAdapter(Context ctx, List items){
            this.items = items;
            this.context = ctx;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated only when the list has none to give.
            View carrierRow = convertView;
            if (carrierRow == null)
                carrierRow = LayoutInflater.from(context).inflate(R.layout.carrier_balance_row, null);

            if (carrierRow == null)
                return null;

            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            final CarrierBalance carrierBalance = (CarrierBalance)getItem(position);
            ((TextView)carrierRow.findViewById(R.id.carrierNameTextView)).setText(carrierBalance.carrierName);
            ((TextView)carrierRow.findViewById(R.id.BalanceTextView)).setText(format.format(carrierBalance.balance));
            return carrierRow;
        }
    }

    /**
     * Name and amount pair for one dialog row. balance is a boxed Double, so a double passed in is
     * autoboxed.
     */
    public static class CarrierBalance{
        public String carrierName;
        public Double balance;

        public CarrierBalance(String c, Double b){
            carrierName = c;
            balance = b;
        }
    }

	private void hideProgress(){
		((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
	}
	
	private void showProgress(){
		((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
	}

	public void OnClickGetTransactions(View view) {
		Intent intent = new Intent(this.getApplicationContext(), TransactionsActivity.class);
		// CLEAR_TOP brings an existing instance of the target forward and removes the activities
		// above it instead of stacking a copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
	}

	public void OnClickNotificarPago(View view) {
		Intent intent = new Intent(this.getApplicationContext(), NotificacionPagoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

    public void OnClickPrimeraRecarga(View view) {
        startActivity(new Intent(this, PrimeraRecargaActivity.class));
    }

	public void OnClickRecarga(View view) {
        this.startActivity(new Intent(MainActivity.this.getApplicationContext(), CarriersListActivity.class));
	}

	/**
	 * Returns to LoginActivity with CLEAR_TOP and an EXIT extra of true, the same extra this
	 * activity checks in onCreate.
	 */
	public void OnClickSalir(View view) {
		Intent intent = new Intent(MainActivity.this.getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		startActivity(intent);
	}

	public void OnClickTraspaso(View view) {
        // With several platforms the user picks one first. The chosen index maps straight back to
        // Platform.values() because the titles are built in that same order, and the choice is
        // stored as the app-wide platform before SelectClientActivity opens. With a single
        // platform the stored platform is left unchanged.
        if (ATRecargaApp.Platform.values().length > 1)
        {
            CharSequence[] titles = new CharSequence[ATRecargaApp.Platform.values().length];

            int i = 0;
            for (ATRecargaApp.Platform platform : ATRecargaApp.Platform.values())
                titles[i++] = " " + platform.toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Seleccione plataforma");
            builder.setSingleChoiceItems(titles, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ATRecargaApp.getInstance().platform = ATRecargaApp.Platform.values()[which];
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), SelectClientActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        else {
            Intent intent = new Intent(MainActivity.this.getApplicationContext(), SelectClientActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        }
	}

    public void OnClick_escuelaTenderosBtn(View view) {
        // Opens the page in whatever app handles ACTION_VIEW for this URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.training-portal.example"));
        startActivity(intent);
    }

    public void OnClick_pideOfertasBtn(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.offers-portal.example"));
        startActivity(intent);
	}

    public void OnClick_pruebasBtn(View view) {
        // Opens the SKU list for operator id 1, passed as a string extra.
        Intent intent = new Intent(this.getApplicationContext(), SkusListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("operator_id","1");
        startActivity(intent);
    }

	public void OnQryNotificacionesPagoActivity(View view){
		Intent intent = new Intent(this.getApplicationContext(), QryNotificacionesPagoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

    WebView webView;

    /**
     * Enables JavaScript and fits the page to the screen width through overview mode and wide
     * viewport, then loads the default platform's page.
     */
    void loadWebView() {
        webView = (WebView)findViewById(R.id.webView1);
        webView.setVisibility(View.VISIBLE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        //display built-in controls
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new UrlLoadingWebViewClient());
        webView.loadUrl(ATRecargaApp.getInstance().getStickerUrl(ATRecargaApp.Platform.default_platform));
    }

    /**
     * Returning false from shouldOverrideUrlLoading lets the WebView load tapped links itself
     * rather than handing them to another app.
     */
    private class UrlLoadingWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            return false;
        }
    }
}
