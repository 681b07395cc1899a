/*
 * Shows the main menu as a grid of icons read from the image_ids resource array and opens a
 * different screen for each icon's label. Labels come from each drawable's resource entry name
 * with its first three characters dropped, and the click listener dispatches on that text. The
 * saldo entry runs BalanceTask, which calls a GetBalance SOAP operation for every
 * ATRecargaApp.Platform and collects CarrierBalance rows for a dialog. A Handler maps message
 * codes to MainMessage values to hide the progress indicator.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.BackgroundTask;
import app.util.ServiceHolder;
import app.util.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import brisabex.saldopag0.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Main3Activity extends Activity {
    private GridView gridView;
    private MenuAdapter menuAdapter;
    public Handler handler;

    /**
     * Builds one MenuItem2 per resource in R.array.image_ids, decoding each bitmap at 300 by 300
     * through Utils.decodeSampledBitmap. A resource named brisabex.saldopag0:drawable/mm_ventas
     * yields the entry mm_ventas and the label ventas. An item that throws is skipped alone, and a
     * failure reading the array leaves the list empty.
     */
    private ArrayList loadMenuItems(){
        ArrayList _menuItems = new ArrayList();
        try {
            TypedArray ta = getResources().obtainTypedArray(R.array.image_ids);
            for (int i = 0; i < ta.length(); i++) {
                try {
                    // -1 is returned for an entry that is not a resource; getResourceName then
                    // throws and that item is skipped.
                    int id = ta.getResourceId(i, -1);
                    String iconName = getResources().getResourceName(id).split("/")[1];
                    Bitmap bmp = Utils.decodeSampledBitmap(getResources(), id, 300, 300);
                    String iconContent = "";
                    MenuItem2 mi;

                    // When timeoutSeconds is exactly 1 the mm_status_compra entry is left out of
                    // the menu.
                    if (ATRecargaApp.getInstance().timeoutSeconds == 1){
                        if (iconName.equals("mm_status_compra"))
                            continue;
                    }

                    // Drops the first three characters, so labels match the click switch only when
                    // entry names keep a three-character prefix such as mm_.
                    iconContent = iconName.substring(3);
                    mi = new MenuItem2(bmp, iconContent);
                    _menuItems.add(mi);
                } catch (Exception e) {
                    // items that cannot be loaded are left out of the menu
                }
            }
        }
        catch (Exception e){
            // the menu stays empty when the icon list cannot be read
        }

        return _menuItems;
    }

    /**
     * message.what is used as an index into MainMessage.values(), so senders must pass a
     * constant's ordinal; a value outside the enum throws. Returning false lets the Handler's own
     * handleMessage run too.
     */
    public void initHandler() {
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                MainMessage msgType = MainMessage.values()[message.what];
                switch (msgType) {
                    case PROCESAR_GetSaldo:
                        showProgress(Boolean.FALSE);
                        break;
                    case PROCESAR_TerminarActualizar:
                        showProgress(Boolean.FALSE);
                        // message.obj must be a String for this message type, or the cast throws.
                        Toast.makeText(Main3Activity.this, (String) message.obj, Toast.LENGTH_SHORT).show();
                        break;
                }
                return false;
            }
        });
    }

    public void showProgress(Boolean visible) {
        if (visible) {
            findViewById(R.id.ctrlActivityIndicator).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ctrlActivityIndicator).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ImageView mainLogo;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        // A logged-in flag redirects straight to ChangePassword and returns before the grid and
        // the handler are set up.
        ATRecargaApp app = ATRecargaApp.getInstance();
        if (app.isLoggedIn){
            Intent thisIntent = new Intent(this, ChangePassword.class);
            this.startActivity(thisIntent);

            return;
        }

        // An EXIT extra closes the app's printer and finishes this activity.
        boolean exitNow = getIntent().getBooleanExtra("EXIT", false);
        if (exitNow){
            ATRecargaApp.getInstance().printer.close();
            this.finish();
        }

        mainLogo = (ImageView) findViewById(R.id.logoImageView);
        gridView = (GridView) findViewById(R.id.gridView);

        menuAdapter = new MenuAdapter(this, R.layout.mainmenu_item_layout, this.loadMenuItems());
        gridView.setAdapter(menuAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent thisIntent;
                // Dispatch is by the label text derived in loadMenuItems; a label with no matching
                // case is ignored.
                String tag = ((MenuItem2)parent.getItemAtPosition(position)).getLabel();
                switch (tag){
                    case "ventas":
                        thisIntent = new Intent(getApplicationContext(), CarriersListActivity.class);
                        startActivity(thisIntent);
                        break;
                    case "saldo":
                        BalanceTask balanceTask = new BalanceTask();
                        balanceTask.execute();
                        break;
                    case "traspaso":
                        // With more than one platform the user picks one first, and the choice is
                        // stored in ATRecargaApp before SelectClientActivity opens. Each option is
                        // the platform name with a leading space.
                        if (ATRecargaApp.Platform.values().length > 1){
                            CharSequence platformNames[] = new CharSequence[ATRecargaApp.Platform.values().length];
                            int i = 0;
                            for (ATRecargaApp.Platform p : ATRecargaApp.Platform.values()){
                                platformNames[i] = " " + p.toString();
                                i++;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(Main3Activity.this);
                            builder.setTitle("Seleccione plataforma");
                            builder.setSingleChoiceItems(platformNames, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the checked position, which lines up with
                                    // Platform.values() because the option array was filled in
                                    // that same order.
                                    ATRecargaApp.getInstance().platform = ATRecargaApp.Platform.values()[which];

                                    Intent thisIntent = new Intent(getApplicationContext(), SelectClientActivity.class);
                                    thisIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(thisIntent);

                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                        else {
                            thisIntent = new Intent(getApplicationContext(), SelectClientActivity.class);
                            thisIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(thisIntent);
                        }
                        break;
                    case "transacciones":
                        thisIntent = new Intent(getApplicationContext(), TransactionsActivity.class);
                        thisIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        thisIntent.putExtra("EXIT", true);
                        startActivity(thisIntent);
                        break;
                    case "chgpass":
                        thisIntent = new Intent(Main3Activity.this, ChangePassword.class);
                        startActivity(thisIntent);
                        break;
                    case "salir":
                        thisIntent = new Intent(Main3Activity.this, LoginActivity.class);
                        thisIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        thisIntent.putExtra("EXIT", true);
                        startActivity(thisIntent);
                        break;
                    case "notifica_compra":
                        thisIntent = new Intent(Main3Activity.this, NotificacionPagoActivity.class);
                        thisIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(thisIntent);
                        break;
                    case "status_compra":
                        thisIntent = new Intent(Main3Activity.this, QryNotificacionesPagoActivity.class);
                        thisIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(thisIntent);
                        break;
                    default:
                        break;
                }
            }
        });

        this.initHandler();
        this.showProgress(Boolean.FALSE);
    }

    /**
     * Message codes for the handler; the order of the constants defines the what values senders
     * must use.
     */
    public enum MainMessage {
        PROCESAR_GetSaldo,
        PROCESAR_TerminarActualizar
    }

    class MenuItem2{
        private Bitmap icon;
        private String label;

        public MenuItem2(Bitmap icon, String label) {
            super();
            this.icon = icon;
            this.label = label;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Binds MenuItem2 entries into rows of layoutResource, reusing a recycled view's ViewHolder so
     * the text and image views are looked up only when a row is first inflated. The context must
     * be an Activity because its layout inflater is used.
     */
    static class MenuAdapter extends ArrayAdapter {

        private Context context;
        private int layoutResource;
        private ArrayList<MenuItem2> items = new ArrayList<>();

        public MenuAdapter(Context context, int layoutResource, ArrayList items) {
            super(context, layoutResource, items);
            this.layoutResource = layoutResource;
            this.context = context;
            // Keeps the same list given to the ArrayAdapter superclass, so positions in getView
            // match the grid's items.
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            if (view == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResource, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.text);
                holder.iconView = (ImageView) view.findViewById(R.id.image);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MenuItem2 menuItem = items.get(position);
            holder.titleView.setText(menuItem.getLabel());
            holder.iconView.setImageBitmap(menuItem.getIcon());

            return view;
        }

        static class ViewHolder {
            TextView titleView;
            ImageView iconView;
        }

    }

    /**
     * Fetches balances from every platform on a background thread. The first failure stops the
     * loop and returns FALSE, with message set to the exception text or the raw response; TRUE
     * means every platform answered with either a global or a root element.
     */
    class BalanceTask extends BackgroundTask {
        private double balance = -1;
        public String message = "";
        public List balances = new ArrayList();

        @Override
        protected Object doInBackground(Object[] param) {
            String url = "";
            int ii;
            boolean b = true;

            String carrierName;
            // Decides only the row label: with a single platform the global balance row is titled
            // Balance instead of the platform name.
            int listSize = ATRecargaApp.Platform.values().length;

            for (ATRecargaApp.Platform p : ATRecargaApp.Platform.values()){
                try {
                    url = ATRecargaApp.getInstance().getWsUrl(p);
                    SoapObject request = null;
                    SoapSerializationEnvelope envelope;

                    String username = ATRecargaApp.getInstance().username;
                    String pass = ATRecargaApp.getInstance().password;
                    // The namespace and action must match the service's GetBalance operation; user
                    // and password carry the stored credentials.
                    request = new SoapObject("http://soap.example/", "GetBalance");
                    request.addProperty("user", username);
                    request.addProperty("password", pass);

                    // Declare the version of the SOAP request
                    envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                    // dotNet makes ksoap2 use the serialization style that .NET web services
                    // expect.
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);
                    // Resets ServiceHolder before each platform's call, so nothing from the
                    // previous platform carries over.
                    ServiceHolder.reset();

                    HttpTransportSE httpTransport = new HttpTransportSE(url);
                    String soapAction = "http://soap.example/GetBalance";
                    httpTransport.call(soapAction, envelope);
                    SoapPrimitive result = (SoapPrimitive)envelope.getResponse();

                    // The SOAP result is a string holding XML text, which is searched by hand
                    // rather than parsed.
                    String balanceStr = result.toString();

                    NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(Locale.US);

                    // First format, a single total in a global element. For a result of
                    // <global>125.5</global>, the text after the 8-character opening tag up to the
                    // closing tag is 125.5, giving the message Balance $125.50.
                    int posIni = balanceStr.indexOf("<global>");
                    if (posIni >= 0){
                        int posFin;
                        String retStr = balanceStr.substring(posIni + 8);
                        posFin = retStr.indexOf("</global>");
                        retStr = retStr.substring(0, posFin);
                        double balance = Double.parseDouble(retStr);

                        message = "Balance " + defaultFormat.format(balance);
                        if (listSize == 1)
                            balances.add(new CarrierBalance("Balance", balance));
                        else
                            balances.add(new CarrierBalance(p.toString(), balance));
                    }
                    else {
                        // Second format, a root element holding repeated carrier elements, each
                        // with an optional name and balance. The string is cut past each tag as it
                        // is read, so every search starts after the previous entry.
                        posIni = balanceStr.indexOf("<root>");
                        if (posIni >= 0) {
                            message = "";
                            ii = posIni + 6;
                            balanceStr = balanceStr.substring(ii);

                            do {
                                ii = balanceStr.indexOf("<carrier>");
                                if (ii < 0)
                                    break;

                                try {
                                    // 9, 6, 7 and 10 are the lengths of the carrier, name, closing
                                    // name and closing balance tags.
                                    ii += 9;
                                    balanceStr = balanceStr.substring(ii);
                                    ii = balanceStr.indexOf("<name>");
                                    carrierName = "";
                                    if (ii >= 0) {
                                        ii += 6;
                                        balanceStr = balanceStr.substring(ii);
                                        ii = balanceStr.indexOf("</name>");
                                        carrierName = carrierName + balanceStr.substring(0, ii);
                                        ii += 7;
                                        balanceStr = balanceStr.substring(ii);
                                    }

                                    ii = balanceStr.indexOf("<balance>");
                                    // A carrier without a balance element is recorded with 0.
                                    double balance1 = 0;
                                    if (ii >= 0) {
                                        ii += 9;
                                        balanceStr = balanceStr.substring(ii);
                                        ii = balanceStr.indexOf("</balance>");
                                        balance1 = Double.parseDouble(balanceStr.substring(0, ii));
                                        ii += 10;
                                        balanceStr = balanceStr.substring(ii);
                                    }
                                    ii = balanceStr.indexOf("</carrier>");
                                    balanceStr = balanceStr.substring(ii + 10);
                                    balances.add(new CarrierBalance(carrierName, balance1));

                                    // Pads short names with tabs to line up the amounts in
                                    // message: a 10-character name gets (16 - 10) / 2 + 1 = 4
                                    // tabs.
                                    if (carrierName.length() < 16) {
                                        for (int i = (16 - carrierName.length()) / 2 + 1; i > 0; i--)
                                            carrierName += "\t";
                                    }

                                    message += carrierName + defaultFormat.format(balance1) + "\n";
                                } catch (Exception e3) {
                                    // a malformed entry ends parsing for this platform
                                    break;
                                }
                            } while (b);
                        } else {
                            // Neither format found: the raw result becomes the message and the
                            // whole task returns FALSE, even if earlier platforms succeeded.
                            message = balanceStr;
                            return Boolean.FALSE;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as a network error or a non-numeric amount, aborts every
                    // remaining platform.
                    message = e.getMessage();
                    return Boolean.FALSE;
                }
            }

            return Boolean.TRUE;
        }

        /**
         * Hides the progress indicator, then shows the SALDO dialog listing balances when result
         * is TRUE, or the message in a toast otherwise; result must be a Boolean.
         */
        @Override
        protected void onPostExecute(Object result) {
            // an answer that arrives after the screen is gone has no window to show on
            if (isDestroyed()) return;
            showProgress(Boolean.FALSE);
            if ((Boolean)result) {
                final Dialog dialog = new Dialog(Main3Activity.this);
                View diagLayout = getLayoutInflater().inflate(R.layout.balance_dialog, null);
                ListView listView = (ListView) diagLayout.findViewById(R.id.BalancesListView);
                Button okBtn = (Button) diagLayout.findViewById(R.id.applyButton);

                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                BalanceAdapter balanceAdapter;

                // The adapter shares the task's balances list, so rows appear in the order
                // platforms and carriers were parsed.
                balanceAdapter = new BalanceAdapter(balances);
                listView.setAdapter(balanceAdapter);

                dialog.setTitle("SALDO");
                dialog.setContentView(diagLayout);
                dialog.show();
            } else {
                Toast.makeText(Main3Activity.this, message, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(Boolean.TRUE);
        }

        class CarrierBalance {
            public String carrierName;
            public Double balance;

            public CarrierBalance(String carrierName, Double balance) {
                this.carrierName = carrierName;
                this.balance = balance;
            }
        }


        /**
         * Lists rows from a raw List; every element must be a CarrierBalance or the cast in
         * getView fails.
         */
        class BalanceAdapter extends BaseAdapter {

            List balances;

            public BalanceAdapter(List balances)
            {
                this.balances=balances;
            }

            public int getCount() {
                return balances.size();
            }

            public Object getItem(int position) {
                return balances.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A row layout is inflated only when no recycled view is passed in; otherwise the
                // recycled view is filled again.
                if(convertView == null) {
                    convertView=LayoutInflater.from(Main3Activity.this).inflate(R.layout.carrier_balance_row, null);
                }

                if(convertView == null)
                { return null; }

                // Amounts use US currency format, so 125.5 shows as $125.50.
                NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(Locale.US);

                CarrierBalance currentBalance = (CarrierBalance)getItem(position);
                TextView cnTextView = (TextView) convertView.findViewById(R.id.carrierNameTextView);
                cnTextView.setText(currentBalance.carrierName);

                TextView textView = (TextView) convertView.findViewById(R.id.BalanceTextView);
                textView.setText(defaultFormat.format(currentBalance.balance));

                return convertView;
            }
        }
    }
}
