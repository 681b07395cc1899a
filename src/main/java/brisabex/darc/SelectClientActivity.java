/*
 * Lets the user search clients by name and pick one for a transfer. startSearch hides the search
 * field, shows the progress bar and starts a ClientListFetcher on a new thread. The fetcher posts
 * a SOAP request and sends itself back through handler: message 0 carries the response body and
 * message 1 carries an error text. On the main thread, showClientList turns the body into
 * ClientListParser entries shown by ClientAdapter, while showError shows a toast, and both restore
 * the search field. Tapping a row opens TraspasoActivity. A separate dialog builds a USSD transfer
 * string and dials it. handler is created in onCreate, and fetchers post to it.
 */
package brisabex.darc;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import app.util.ServiceHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import brisabex.saldopag0.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SelectClientActivity extends Activity {


    /**
     * Built in onCreate on the creating thread's looper. Each fetcher posts to it with obj set to
     * itself, so handleMessage reads the result fields from that object.
     */
    Handler handler;

    private void hideProgress() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Loads a font file from the app assets and sets it on the search button's text, so the
     * button's characters are drawn with that font.
     */
    private void applySearchIconTypeface() {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        TextView searchIcon = (TextView) findViewById(R.id.inputSearchBtn);
        searchIcon.setTypeface(font);
    }

    /**
     * Runs on the main thread for message 1. It makes the search field visible again because
     * startSearch hid it before the fetch began.
     */
    private void showError(String errorMessage){
        hideProgress();
        EditText inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.setVisibility(View.VISIBLE);

        Toast t = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * Runs on the main thread for message 0. The parser returns an empty list when the response
     * has no "lista" element or reports a non-zero error, and then the list view simply shows no
     * rows. Parse failures, a non-numeric ID or balance among them, are shown as a toast with the
     * exception message.
     */
    private void showClientList(String responseBody){
        hideProgress();
        EditText inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.setVisibility(View.VISIBLE);
        try {
            List<ClientListParser> lc = ClientListParser.parse(responseBody);
            ClientAdapter ca = new ClientAdapter(this, lc);
            ListView l = (ListView) findViewById(R.id.client_list_view);
            l.setAdapter(ca);
            l.setOnItemClickListener(new ClientClickListener(this));
            // The keyboard is hidden only when at least one client came back, so after an empty
            // result the user can keep typing.
            if (ca.getCount()>0){
                InputMethodManager im  = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(inputSearch.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }

        } catch (XmlPullParserException e) {
            Toast t = Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT);
            t.show();
        } catch (IOException | NumberFormatException e) {
            Toast t = Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT);
            t.show();
        }

    }

    private void showProgress(){
        ProgressBar p = (ProgressBar) findViewById(R.id.progressBar1);
        p.setVisibility(View.VISIBLE);
    }

    /**
     * Each call starts a new thread that asks for page 0 with 20 entries per page. The search text
     * is also stored in the application's token field, and onCreate puts it back into the search
     * field. The catch only covers setup on this thread; failures inside the fetch come back as
     * message 1 instead.
     */
    private void startSearch(){
        EditText t = (EditText) findViewById(R.id.inputSearch);
        t.setVisibility(View.GONE);
        showProgress();

        try {
            ClientListFetcher c = new ClientListFetcher(this);
            c.searchName = t.getText().toString();
            c.page = 0;
            c.pageSize = 20;

            ATRecargaApp app = (ATRecargaApp) getApplication();
            app.token = c.searchName;

            // The thread is not joined or kept: its result arrives only through handler.
            Thread thread = new Thread(c);
            thread.start();

        } catch (Exception e) {
            hideProgress();
            t.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a dialog that asks for a phone number, an amount and a PIN, then dials them as a USSD
     * code.
     */
    public void OnClickOpenPopupTraspasarUssd(View v){
        final AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
        popDialog.setTitle("Traspaso USSD");
        popDialog.setMessage("Ingrese datos");

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutParams(lp);
        l.setGravity(Gravity.CLIP_VERTICAL);
        l.setPadding(2, 2, 2, 2);

        // Caps the phone field at 10 characters. The positive button also rejects any length other
        // than exactly 10.
        InputFilter filter = new InputFilter.LengthFilter(10);
        InputFilter[] fs = new InputFilter[1];
        fs[0] = filter;

        TextView elecciones = new TextView(this);
        elecciones.setText("Celular");
        final EditText celularTxt = new EditText(this);
        celularTxt.setInputType(InputType.TYPE_CLASS_PHONE);
        celularTxt.setFilters(fs);


        TextView montoLabelTxt = new TextView(this);
        montoLabelTxt.setText("Monto");
        final EditText montoTxt = new EditText(this);
        // Uses the phone input type for digits. Non-numeric text makes parseInt throw in onClick,
        // and the dialog closes without dialing.
        montoTxt.setInputType(InputType.TYPE_CLASS_PHONE);

        TextView pinLabelTxt = new TextView(this);
        pinLabelTxt.setText("PIN");
        final EditText pinTxt = new EditText(this);
        pinTxt.setInputType(InputType.TYPE_CLASS_PHONE);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.bottomMargin = 5;
        l.addView(elecciones, lp2);
        l.addView(celularTxt, lp2);

        l.addView(montoLabelTxt, lp2);
        l.addView(montoTxt, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        l.addView(pinLabelTxt, lp2);
        l.addView(pinTxt, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        popDialog.setView(l);

        popDialog.setPositiveButton(R.string.aceptar,
                new DialogInterface.OnClickListener() {
                    // The checks run in order, and any failure returns silently. For example,
                    // amount 50, phone 1234567890 and PIN 1234 produce
                    // "*109*4*50*1234567890*1234%23".
                    public void onClick(DialogInterface d, int which) {
                        try {
                            int monto = Integer.parseInt(montoTxt.getText().toString());
                            if (celularTxt.getText().length()!=10)
                                return;
                            if (pinTxt.getText().length()==0)
                                return;
                            if (monto<=0)
                                return;

                            // The '#' is percent-encoded because a raw '#' in a tel: URI would
                            // start a fragment and be cut from the dialed number.
                            String msgUssd = "*109*4*" + monto + "*"
                                    + celularTxt.getText() + "*" + pinTxt.getText() + Uri.encode("#");

                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:"+msgUssd));
                            // Any exception from starting the call, such as a missing CALL_PHONE
                            // permission, is swallowed by the empty catch below.
                            startActivityForResult(callIntent, 1);
                        }
                        catch (Exception e){}
                    }

                });

        // A null listener means Cancel only dismisses the dialog.
        popDialog.setNegativeButton(R.string.cancelar, null);
        AlertDialog alert = popDialog.create();
        try {
            alert.show();
        } catch (Exception e) {}
    }

    public void OnClickSearchCLiente(View v){
        startSearch();
    }

    /**
     * Serves both as one parsed client record (id, name, Balance, phone, with the defaults below)
     * and as the holder of the static parsing methods.
     */
    static class ClientListParser {
        /**
         * A null namespace makes every require call skip the namespace check and match on the
         * event type and name only.
         */
        private static final String namespace = null;
        public int id = 0;
        public String name = "";
        public Double Balance  = 0.0;
        public String phone  = "";

        /**
         * Walks start tags at any depth. An "error" tag's text is parsed as an int. A later
         * "message" tag returns an empty list unless that int is 0; a "message" seen before any
         * "error" also returns empty, because error_version is still -1. The first "lista" tag
         * returns its parsed clients. The stream is closed in finally on every path.
         */
        private static List parseStream(InputStream in) throws IOException, XmlPullParserException {
            List dummyList = new ArrayList();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding itself; parse supplies UTF-8
                // bytes.
                parser.setInput(in, null);
                int error_version = -1;
                while (true) {
                    int eventType = parser.next();
                    // The response has no "lista" element
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        return dummyList;
                    }
                    if (eventType != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals("error")) {
                        error_version = Integer.parseInt(ClientListParser.readTagText(parser,"error"));
                    } else if (name.equals("message")) {
                        if (error_version != 0)
                            return dummyList;
                    } else if (name.equals("lista")) {
                        return readClientList(parser);
                    }
                }
            } finally {
                in.close();
            }
        }

        /**
         * Encodes the whole response string as UTF-8 bytes so it can be fed to the stream-based
         * parser.
         */
        public static List parse(String s) throws IOException, XmlPullParserException {
            InputStream is = new ByteArrayInputStream(s.getBytes("UTF-8"));
            return parseStream(is);
        }

        /**
         * Precondition: the parser is on a "Client" start tag. Each child is consumed up to its
         * own end tag by readTagText or skipElement, so the next END_TAG the loop sees is Client's
         * own. Missing children keep the defaults. Non-numeric ID or balance text throws
         * NumberFormatException.
         */
        private static ClientListParser readClient(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "Client");
            ClientListParser entry = new ClientListParser();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("ID")) {
                    entry.id = Integer.parseInt(readTagText(parser, "ID"));
                } else if (name.equals("nombre")) {
                    entry.name = readTagText(parser, "nombre");
                } else if (name.equals("telefono")) {
                    entry.phone = readTagText(parser, "telefono");
                } else if (name.equals("balance")) {
                    entry.Balance = Double.parseDouble(readTagText(parser, "balance"));
                }
                else {
                    skipElement(parser);
                }
            }
            return entry;
        }

        /**
         * Requires the start tag, reads its text, then requires the matching end tag. An element
         * with nested tags fails the second require with XmlPullParserException.
         */
        private static String readTagText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, tagName);
            String value = readText(parser);
            parser.require(XmlPullParser.END_TAG, namespace, tagName);
            return value;
        }

        /**
         * Precondition: the parser is on the "lista" start tag. It collects each "Client" child
         * and skips every other child whole. It stops at lista's own end tag.
         */
        private static List readClientList(XmlPullParser parser) throws IOException, XmlPullParserException {
            List retLst = new ArrayList();
            parser.require(XmlPullParser.START_TAG, namespace, "lista");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("Client")) {
                    retLst.add(readClient(parser));
                } else {
                    skipElement(parser);
                }
            }
            return retLst;
        }

        /**
         * If the next event is TEXT, it returns that text and moves on to the end tag. An empty
         * element returns "" with the parser already on its end tag. Both cases leave the parser
         * on END_TAG, as readTagText requires.
         */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Counts nesting until the matching end tag. For example, with <a><b/></a>: start at depth
         * 1, <b> makes 2, </b> makes 1, </a> makes 0 and it stops. It throws IllegalStateException
         * if not called on a start tag.
         */
        private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;

                }
            }
        }


        public ClientListParser() {

        }
    }

    /**
     * Shows ClientListParser entries in the list. An item's id is simply its position.
     */
    static class ClientAdapter extends BaseAdapter {
        Context context;
        List layouts;
        /**
         * Static, so every adapter shares one inflater, reassigned by each new instance.
         */
        private static LayoutInflater inflater = null;
        public ClientAdapter(Context context, List data) {
            this.context = context;
            layouts = data;

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return layouts.size();
        }

        @Override
        public Object getItem(int position) {
            return layouts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given and refills all four fields each time, so recycled rows
         * never show old data. The balance is concatenated as a Double, so 12.5 shows "Saldo
         * $12.5" and 100 shows "Saldo $100.0".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClientListParser c = (ClientListParser)layouts.get(position);
            if (convertView == null){
                convertView = inflater.inflate(R.layout.client_item, null);
            }
            TextView clientname = (TextView)convertView.findViewById(R.id.client_name);
            clientname.setText(c.name);
            TextView clientbalance = (TextView)convertView.findViewById(R.id.client_balance);
            clientbalance.setText("Saldo $"+c.Balance);
            TextView clientphone = (TextView)convertView.findViewById(R.id.client_phone);
            clientphone.setText("Telefono :"+c.phone);
            TextView clientid = (TextView)convertView.findViewById(R.id.client_id);
            clientid.setText("ID cliente: "+c.id);
            return convertView;
        }

    }

    /**
     * Runs on a background thread. It fills responseBody or errorMessage, then posts itself as
     * message 0 or 1. startSearch sets searchName, page and pageSize before the thread starts.
     */
    class ClientListFetcher implements Runnable {
        public String errorMessage="";
        public String responseBody="";

        private SelectClientActivity activity;

        public String searchName = "";
        /**
         * These defaults are overwritten by startSearch with page 0 and page size 20.
         */
        public int page = 1;
        public int pageSize = 10;

        public ClientListFetcher(SelectClientActivity a){
            activity = a;
        }

        public void run(){
            try {
                // The endpoint URL is chosen by the application for its current platform.
                String curl = ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.getInstance().platform);
                HttpClient client = ServiceHolder.getService();

                HttpPost request = new HttpPost(curl);
                try {
                    // Builds a SOAP 1.2 GetClientList envelope from the application's username and
                    // password, the search name, page and pageSize. Of these, only the search name
                    // is passed through TextUtils.htmlEncode.
                    AbstractHttpEntity s = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><GetClientList xmlns=\"http://ws.example/\"><req><AuthenticationId>"+ ((ATRecargaApp)activity.getApplication()).username + "</AuthenticationId><AuthenticationPassword>"+((ATRecargaApp)activity.getApplication()).password+"</AuthenticationPassword><clientName>"+TextUtils.htmlEncode(searchName)+"</clientName><page>"+page+"</page><pageSize>"+pageSize+"</pageSize></req></GetClientList></soap12:Body></soap12:Envelope>", "UTF-8");
                    // application/soap+xml is the content type used by SOAP 1.2.
                    s.setContentType("application/soap+xml");
                    request.setEntity(s);
                    responseBody = EntityUtils.toString(client.execute(request).getEntity());
                    // Message 0 is sent only after the whole body has been read into responseBody.
                    activity.handler.obtainMessage(0, this).sendToTarget();
                } catch (ClientProtocolException e) {
                    // The prefix on errorMessage tells which catch produced the toast text.
                    this.errorMessage= "ClientProtocolException:" +e.getMessage();
                    activity.handler.obtainMessage(1, this).sendToTarget();
                } catch (IOException e) {
                    this.errorMessage= "IOException:" +e.getMessage();
                    activity.handler.obtainMessage(1, this).sendToTarget();
                }
            }catch (Exception e){
                // The outer catch also covers failures before the request is sent, such as getting
                // the service URL.
                this.errorMessage = "Exception:"+e.getMessage();
                activity.handler.obtainMessage(1, this).sendToTarget();
            }
        }
    }

    /**
     * Sets up the title, the result handler, the prefilled search field with its keyboard search
     * action, the USSD button state and the icon font.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_client);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // The platform name appears in the title only when more than one Platform value exists.
        if (ATRecargaApp.Platform.values().length>1) {
            setTitle(ATRecargaApp.getInstance().platform.toString()+": Seleccion de cliente");
        }
        else{
            setTitle("Traspaso: Seleccion de cliente");
        }
        // onCreate runs on the main thread, so handleMessage also runs there, as the UI updates in
        // showClientList and showError require.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ClientListFetcher clientListFetcher = (ClientListFetcher) msg.obj;

                if (msg.what==0){
                    showClientList(clientListFetcher.responseBody);
                }
                else if (msg.what==1){
                    showError(clientListFetcher.errorMessage);
                }
            }
        };

        EditText t = (EditText) findViewById(R.id.inputSearch);
        // Restores the last search text that startSearch stored in the application's token field.
        t.setText(((ATRecargaApp)getApplication()).token);
        t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a fetch. Returning false for other
                // actions keeps their default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        try {
            // The button is hidden whenever ATRecargaApp.getInstance() is non-null. A null
            // instance makes requireNonNull throw before the hide runs, so the button stays
            // visible.
            Button b = (Button) findViewById(R.id.traspasoUssd);
            Objects.requireNonNull(ATRecargaApp.getInstance());
            b.setVisibility(View.GONE);

        } catch (Exception e) { }
        applySearchIconTypeface();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_client, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Opens TraspasoActivity for the tapped client. startActivity runs on the enclosing activity,
     * not through the stored field.
     */
    class ClientClickListener implements AdapterView.OnItemClickListener{

        SelectClientActivity activity;

        public ClientClickListener(SelectClientActivity a){
            activity = a;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ClientListParser c = (ClientListParser) parent.getItemAtPosition(position);
            Intent intent = new Intent(activity, TraspasoActivity.class);
            intent.putExtra("name", c.name);
            intent.putExtra("phone", c.phone);
            // The id is passed as a String extra, for example 42 becomes "42".
            intent.putExtra("id", ""+c.id);
            startActivity(intent);

        }
    }
}
