/*
 * Lets the user pick a day (today, yesterday, or one from a date picker), fetches that day's
 * transactions on a background thread and shows them in a colored list that ends with a total row.
 * Every query path goes through OnClickDoQuery, which hides the buttons, detaches the list view's
 * adapter and runs a TransactionsQueryTask. The task reads the shared year, month and day fields,
 * has the main thread refill the shared adapter, and posts a Message to handler; a what value of 1 leads to
 * updateList and 0 leads to onQueryFailed on the main thread. Transaction parses the XML reply
 * with a pull parser, and TransactionListAdapter draws each row by its res status.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import brisabex.saldopag0.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.ServiceHolder;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.ksoap2.transport.HttpTransportSE;

public class TransactionsActivity extends Activity {

    /**
     * Selected query date in Calendar terms: month is zero-based (0 is January), so it gets +1
     * when formatted for the request. The date setters write these on the UI thread, and the query
     * thread reads them.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Passed to showDialog and matched in onCreateDialog to build the date picker.
     */
    static final int DATE_DIALOG_ID = 999;

    /**
     * Created in onCreate on the main looper. The query thread posts its result here, so it must
     * exist before any query starts.
     */
    Handler handler = null;
    private TransactionListAdapter adapter;
    /**
     * When false, showQueryButtons leaves the date button hidden after a query ends.
     */
    private boolean showDateButton = true;

    /**
     * Restores the idle state after a query: the spinner is hidden and the query buttons are shown
     * again.
     */
    private void showQueryButtons(){
        findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
        findViewById(R.id.QueryTransactions).setVisibility(View.VISIBLE);
        findViewById(R.id.QueryTransactionsAyer).setVisibility(View.VISIBLE);
        if(showDateButton) {
            findViewById(R.id.btnChangeDate).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Called on success. OnClickDoQuery detaches the adapter before each query, so the first
     * branch normally reattaches it; if an adapter is still set, a refresh is enough.
     */
    private void updateList(){
        showQueryButtons();
        ListView TL = (ListView) findViewById(R.id.TransactionsListView);
        if(TL.getAdapter()==null) {
            TL.setAdapter(adapter);
        }
        else{
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides every query button while a query runs, so no second query is started from them until
     * showQueryButtons runs.
     */
    private void showProgress() {
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        findViewById(R.id.QueryTransactions).setVisibility(View.INVISIBLE);
        findViewById(R.id.QueryTransactionsAyer).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnChangeDate).setVisibility(View.INVISIBLE);
    }

    /**
     * Shared entry for all query paths: button clicks, a date pick and onRestart. v is not read,
     * so null is accepted. Detaching the adapter empties the visible list until updateList
     * reattaches it.
     */
    public void OnClickDoQuery(View v) {
        // Clear list
        ListView TL = (ListView) findViewById(R.id.TransactionsListView);
        TL.setAdapter(null);
        showProgress();
        // If the thread cannot be created or started, the buttons are restored at once, because no
        // handler message will arrive.
        try {
            Thread t = new Thread(new TransactionsQueryTask(this));
            t.start();
        } catch (Exception ex) {
            // Return buttons for normal view
            showQueryButtons();
        }
    }
    /**
     * Sets the query date to one day before now. Calendar.add rolls the month and year as needed,
     * so the first day of a month becomes the last day of the previous one.
     */
    public void OnClickDoQueryAyer(View v) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        updateDateButton();

        OnClickDoQuery(v);
    }
    public void OnClickDoQueryHoy(View v) {
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        updateDateButton();

        OnClickDoQuery(v);
    }
    public void OnClickSetDate(View v) {
        showDialog(DATE_DIALOG_ID);
    }

    /**
     * Labels the date button with the abbreviated month name, the day and the year. For example,
     * month index 2 and day 5 give "Mar-5-" plus the year and a trailing space in an English
     * locale. Calendar.set keeps the current time of day, which does not affect this format.
     */
    public void updateDateButton()
    {
        ATRecargaApp app = (ATRecargaApp)getApplication();
        // Date
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        // MMM uses the default locale, so the month abbreviation follows the device language.
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        String month_name = month_date.format(c.getTime());

        Button button = (Button)findViewById(R.id.btnChangeDate);
        button.setText(month_name + "-" + day + "-" + year + " ");
    }

    /**
     * A failed query only returns the screen to its ready state. The list stays empty because
     * OnClickDoQuery already detached the adapter.
     */
    public void onQueryFailed(String errorInfo){
        // Adjust the interface to ready to query
        showQueryButtons();
    }

    /**
     * Order matters here. The date is set before updateDateButton formats it. The adapter and
     * handler are created before any query can run, because the query thread writes into adapter
     * and posts to handler. No query starts in onCreate itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setDateToToday();
        updateDateButton();

        ArrayList<Transaction> ts = new ArrayList<Transaction>();
        adapter = new TransactionListAdapter(getApplicationContext(), ts);

        handler= new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is the finished task, which carries errorMessage. what 1 means at least
                // one platform query succeeded; 0 means none did.
                TransactionsQueryTask task = (TransactionsQueryTask)msg.obj;
                switch (msg.what)
                {
                    case 1:{
                        updateList();
                        break;
                    }
                    case 0:{
                        onQueryFailed(task.errorMessage);
                        break;
                    }
                }
            }
        };

    }

    public void setDateToToday()
    {
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Runs when the user confirms a date in the picker. It stores the date, relabels the button
     * and starts a query for that day at once.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet( DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;

            updateDateButton();
            OnClickDoQuery(null);
        }
    };

    /**
     * Builds the date picker starting at the stored date. Any other id leaves the dialog null, so
     * no dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        DatePickerDialog datePickerDialog = null;
        switch (id) {
            case DATE_DIALOG_ID:
                datePickerDialog = new DatePickerDialog(this, dateSetListener, year, month, day);
                break;
        }
        return datePickerDialog;
    }

    /**
     * The picker is built once and kept, so each time it opens it is set to the stored date.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DATE_DIALOG_ID) {
            ((DatePickerDialog) dialog).updateDate(year, month, day);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transactions, menu);
        return true;
    }

    /**
     * Each return to this activity refreshes the date label and reruns the query for the stored
     * date.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        updateDateButton();
        OnClickDoQuery(findViewById(R.id.QueryTransactions));
    }

    // The custom adapter for the results list
    static class TransactionListAdapter extends BaseAdapter {
        /**
         * Static and reassigned by each constructor call, so all adapters share the inflater from
         * the most recently created one.
         */
        private static LayoutInflater inflater=null;
        Context context;
        /**
         * Raw list that each query clears and refills on the main thread. It holds Transaction
         * objects and, after addTotalRow, a final summary row.
         */
        List items;

        public TransactionListAdapter(Context context, List<Transaction> objects) {
            this.context = context;
            this.items = objects;
            inflater = ( LayoutInflater )context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /** To add the list of Transaction objects **/
        public void addAll(List<Transaction> p){
            items.addAll(p);
        }

        /**
         * Appends a summary row. Only rows whose res is EXITO or PENDIENTE are counted and summed.
         * For example, rows EXITO 10, PENDIENTE 5 and FRACASO 20 give amount 15 and count 2. The
         * count is stored as text in cel, and res is left empty so getView draws the row in the
         * total style.
         */
        public void addTotalRow(){
            Transaction w = new Transaction();
            w.amount = 0;
            int e = 0;
            for(Object o: items){
                Transaction t = (Transaction)o;
                // Parsed rows keep res non-null: fields default to empty strings, and readText
                // returns empty text for an empty tag.
                if(t.res.equals("EXITO") || t.res.equals("PENDIENTE")){
                    e++;
                    w.amount+=t.amount;
                }
            }
            w.aut = "";
            w.cel = e+"";
            w.cia = "TOTAL";
            w.comments = "";
            w.date = "";
            w.id = 0;
            w.res = "";
            w.usr = "";
            items.add(w);
        }

        /** To clear the list of objects **/
        public void clear() {
            items.clear();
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
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled row view when one is given and colors every field by status: red for
         * FRACASO, green for EXITO, blue for PENDIENTE. Any other res, including the empty res of
         * the total row, is drawn in black as a total. In that style cel and aut are blanked, and
         * the id field shows "Exitosas:" with the count held in cel.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            Transaction tr = (Transaction)items.get(position);
            View vi=view;
            if(view==null)
                vi = inflater.inflate(R.layout.transaction_row, null);
            Boolean isTotal = true;

            int c;
            if(tr.res.equals("FRACASO")) {
                c = Color.rgb(255, 20, 20);
                isTotal = false;
            }
            else if(tr.res.equals("EXITO")) {
                c = Color.rgb(20, 100, 20);
                isTotal = false;
            }
            else if(tr.res.equals("PENDIENTE")) {
                c = Color.rgb(20, 20, 255);
                isTotal = false;
            }
            else{
                c = Color.rgb(0, 0, 0);
            }

            TextView tv = (TextView)vi.findViewById(R.id.tr_cia);
            tv.setText(tr.cia);
            tv.setTextColor(c);
            tv = (TextView)vi.findViewById(R.id.tr_producto);
            tv.setText(tr.pname);
            tv.setTextColor(c);
            tv = (TextView)vi.findViewById(R.id.tr_cel);
            if(isTotal)
                tv.setText("");
            else
                tv.setText(tr.cel);
            tv.setTextColor(c);
            tv = (TextView)vi.findViewById(R.id.tr_amount);
            // The float amount prints through string concatenation, so 15 shows as $15.0.
            tv.setText("$"+tr.amount);
            tv.setTextColor(c);
            tv = (TextView)vi.findViewById(R.id.tr_aut);
            if(isTotal)
                tv.setText("");
            else
                tv.setText("Aut:"+tr.aut);
            tv.setTextColor(c);
            tv = (TextView)vi.findViewById(R.id.tr_comments);
            tv.setText(tr.comments);
            tv.setTextColor(c);
            tv = (TextView)vi.findViewById(R.id.tr_date);
            tv.setText(tr.date);
            tv.setTextColor(c);
            tv = (TextView)vi.findViewById(R.id.tr_id);
            if(isTotal)
                tv.setText("Exitosas: "+tr.cel);
            else
                tv.setText("ID de transaccion:"+tr.id);
            tv.setTextColor(c);

            return vi;
        }
    }

    /**
     * One transaction row from the server reply, and also the shape of the total row. Every field
     * starts non-null, so rendering and totaling read defaults when a tag is missing.
     */
    static class Transaction {
        public long id = 0;
        public String date = "";
        public String cia = "";
        public String cel = "";
        public float amount = 0;
        /**
         * PENDIENTE is also handled by getView and addTotalRow; any other value is drawn as a
         * total row.
         */
        public String res = ""; //EXITO, FRACASO
        public String aut = "";
        public String usr = "";
        public String comments = "";
        public String pname = "";

        /**
         * A null namespace lets parser.require match tags by name alone, which fits the disabled
         * namespace processing.
         */
        private static final String ns = null;
        /**
         * Encodes the reply as UTF-8 bytes for the pull parser and returns a raw List of
         * Transaction. Malformed XML, or a non-numeric id or amount, throws; runQuery catches that
         * and treats it as a failed query.
         */
        public static List parseTransactions(String s) throws XmlPullParserException, IOException {
            InputStream in = new ByteArrayInputStream(s.getBytes("UTF-8"));

            return readTransactions(in);
        }
        /**
         * The stream is closed in finally even when parsing throws. A null encoding lets the
         * parser work it out from the bytes. nextTag moves to the first start tag, which readRoot
         * requires to be root.
         */
        private static List readTransactions(InputStream in) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                return readRoot(parser);
            } finally {
                in.close();
            }
        }

        // Processes tag. Each tag is handled by its own method
        private static List readRoot(XmlPullParser parser) throws XmlPullParserException, IOException {
            List transactions = new ArrayList();

            parser.require(XmlPullParser.START_TAG, ns, "root");
            // Loops until the closing root tag. Each tr child becomes a Transaction, any other
            // element is skipped whole with its children, and text between tags is ignored.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Looks for the "tr" tag
                if (name.equals("tr")) {
                    transactions.add(readTransaction(parser));
                } else {
                    skip(parser);
                }
            }
            return transactions;
        }

        // Reads a single transaction entry from the XML feed.
        private static Transaction readTransaction(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Fills fields by child tag name in any order. Missing tags keep their defaults, and
            // unknown tags are skipped. An empty id or amount tag yields empty text, which makes
            // the parse call throw NumberFormatException.
            parser.require(XmlPullParser.START_TAG, ns, "tr");
            Transaction t = new Transaction();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("id")) {
                    t.id = Long.parseLong(readTagText(parser, "id"));
                } else if (name.equals("date")) {
                    t.date = readTagText(parser, "date");
                } else if (name.equals("cia")) {
                    t.cia = readTagText(parser, "cia");
                } else if (name.equals("pname")) {
                    t.pname = readTagText(parser, "pname");
                } else if (name.equals("cel")) {
                    t.cel = readTagText(parser, "cel");
                } else if (name.equals("amount")) {
                    t.amount = Float.parseFloat(readTagText(parser, "amount"));
                } else if (name.equals("res")) {
                    t.res = readTagText(parser, "res");
                } else if (name.equals("aut")) {
                    t.aut = readTagText(parser, "aut");
                } else if (name.equals("usr")) {
                    t.usr = readTagText(parser, "usr");
                } else if (name.equals("comments")) {
                    t.comments = readTagText(parser, "comments");
                } else {
                    skip(parser);
                }
            }
            return t;
        }


        // Extracts the text value of the given tag.
        private static String readTagText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
            // Requires the parser to sit on the named start tag and leaves it on the matching end
            // tag, so the caller's next() continues with the following sibling.
            parser.require(XmlPullParser.START_TAG, ns, tagName);
            String title = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, tagName);
            return title;
        }


        /**
         * For an element with text, returns that text and advances to the end tag. For an empty
         * element, next() already lands on the end tag, so empty text is returned without moving
         * further.
         */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT)
            {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }



        /**
         * Skips the current element and all its descendants by counting depth. For <a><b/></a>
         * starting at a: b opens to depth 2, b closes to 1, a closes to 0, and the loop stops on
         * a's end tag. Throws if not called on a start tag.
         */
        private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0)
            {
                switch (parser.next())
                {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }


    /**
     * Background job for one query run. It holds an explicit activity reference, used to reach the
     * handler, the application and the date fields.
     */
    class TransactionsQueryTask implements Runnable {

        /**
         * Set by runQuery on failure. The handler reads it on the main thread through msg.obj.
         */
        public String errorMessage = "";
        private TransactionsActivity activity;

        public TransactionsQueryTask(TransactionsActivity activity) {
            this.activity = activity;
        }

        /**
         * Queries the given platform's endpoint and returns true only when the reply text contains
         * a root element. On success the main thread clears the shared adapter and refills it
         * with the parsed rows plus a total row. Any exception, including a parse error, stores its message (which
         * may be null) and returns false.
         */
        private boolean runQuery(ATRecargaApp.Platform platform)
        {
            try {
                ATRecargaApp app = ATRecargaApp.getInstance();
                String SOAP_ACTION = "http://soapservice.example/GetTransactions";
                String METHOD_NAME = "GetTransactions";
                String NAMESPACE = "http://soapservice.example/";
                String URL = app.getTransactUrl(platform);

                // Create request
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                // Property which holds input parameters
                app = (ATRecargaApp)activity.getApplication();
                String user = app.username;
                String password = app.password;
                // Formats the date as dd/MM/yyyy, raising the zero-based month by one. For
                // example, day 7 and month index 0 give 07/01 followed by the four-digit year.
                String date = String.format("%02d/%02d/%04d", activity.day, activity.month + 1, activity.year);

                request.addProperty("user", user);
                request.addProperty("password", password);
                request.addProperty("ddMMyyyy", date);

                // Create envelope
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                envelope.dotNet = true;
                // Set output SOAP object
                envelope.setOutputSoapObject(request);
                // Create HTTP call object
                ServiceHolder.reset();
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);


                androidHttpTransport.call(SOAP_ACTION, envelope);

                // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                String ret = response.toString();

                // A reply without a root element counts as a rejected account, not an empty day.
                // An empty day still has root and yields only the total row, with amount 0 and
                // count 0.
                if(ret.contains("<root>")) {

                    // Because the list is cleared first, each successful platform replaces the
                    // rows left by an earlier one rather than appending to them. The reply is
                    // parsed before that, and the list is changed on the main thread, so a reply
                    // that fails to parse keeps the earlier rows and two queries never mix.
                    final List trs = Transaction.parseTransactions(ret);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.clear();
                            adapter.addAll(trs);
                            adapter.addTotalRow();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    return true;
                }
                else {
                    errorMessage ="Cuenta de usuario invalida";
                    return false;
                }

            } catch (Exception ex) {
                errorMessage = ex.getMessage();
            }
            return false;
        }

        /**
         * Queries every platform in declaration order and counts the run a success if any of them
         * succeeded. One message is posted at the end, with what 1 or 0 and this task as obj, so
         * the handler can read the errorMessage left by the last failure.
         */
        @Override
        public void run() {

            boolean runResult = false;

            for(ATRecargaApp.Platform platform: ATRecargaApp.Platform.values()) {
                if(runQuery(platform))
                  runResult = true;
            }

            activity.handler.obtainMessage(runResult?1:0, this).sendToTarget();

        }
    }
}
