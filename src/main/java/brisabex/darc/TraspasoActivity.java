/*
 * Sends a transfer for the client account passed in by the launching screen, with an amount, a
 * reference and, in xCarrier mode, an operator chosen from a spinner. OnClickTraspasar checks the
 * inputs, puts the screen into its busy state and starts a TransferTask thread. That thread posts
 * a SOAP 1.2 envelope carrying the user's credentials, stores either the reply text or an error
 * message on itself, and posts itself to handler. what 0 leads to onTransferResponse and 1 to
 * onTransferError; both restore the apply button and show a colored status line.
 */
package brisabex.darc;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import brisabex.saldopag0.R;

import app.util.ServiceHolder;
import app.util.Utils;

public class TraspasoActivity extends Activity {

    /**
     * Client account id taken from the launching intent and sent as FK_entities. It stays 0 if no
     * extras were given.
     */
    public int accountId;

    /**
     * Created in onCreate on the main looper; TransferTask posts its result here.
     */
    Handler handler;
    /**
     * The operator spinner is shown and filled only when the selected phone is xCarrier. It lists
     * carrier names in getCarriers order, and OnClickTraspasar later maps the selected name back
     * to an id with findCarrierByName.
     */
    private void loadOperators() {

        ATRecargaApp app = (ATRecargaApp) getApplication();

        if(app.selectedPhone.equals("xCarrier")) {
            Spinner spiCarrier = (Spinner) findViewById(R.id.traspaso_operator);
            spiCarrier.setVisibility(View.VISIBLE);

            List<String> list = new ArrayList<String>();
            for (int i = 0; i < app.getCarriers().size(); i++) {
                Operator r = (Operator) app.getCarriers().get(i);
                list.add(r.name);
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

            // Specify the layout to use when the list of choices appears
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spiCarrier.setAdapter(dataAdapter);
        }
    }

    private void hideProgress(){
        ((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);
    }
    /**
     * Shows the error both in the status line and as a toast, and brings back the apply button
     * that was hidden while the transfer ran.
     */
    private void onTransferError(String errorMessage)
    {
        hideProgress();
        ((Button)findViewById(R.id.traspaso_aplicar)).setVisibility(View.VISIBLE);

        showMessage(errorMessage, 2);
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }
    /**
     * Reads returnCode and message from the reply text. Code 0 clears the amount and reference
     * fields and shows success; any other code shows the server's message. If returnCode is
     * missing or not a number, the raw reply is shown in a long toast (duration 1).
     */
    private void onTransferResponse(String data){

        hideProgress();
        ((Button)findViewById(R.id.traspaso_aplicar)).setVisibility(View.VISIBLE);

        try {
            int code = Integer.parseInt(Utils.extractTagValue(data, "returnCode"));
            String message = Utils.extractTagValue(data, "message");
            if (code == 0) {
                ((TextView)findViewById(R.id.traspaso_monto)).setText("");
                ((TextView)findViewById(R.id.traspaso_referencia)).setText("");
                showMessage("Traspaso Exitoso.", 1);
            }
            else {
                showMessage(message, 2);
            }
        }
        catch (Exception e) {
            Toast.makeText(this, "Respuesta invalida: " + data, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * tipo picks the text color: 0 for progress, 2 for errors, and any other value, as used with
     * 1, for success.
     */
    private void showMessage(String msg, int tipo) {

        TextView l = (TextView) findViewById(R.id.errorMessage);
        l.setVisibility(View.VISIBLE);
        if (tipo == 0) l.setTextColor(Color.parseColor("#5C5E4E"));
        else if (tipo == 2) l.setTextColor(Color.parseColor("#471824"));
        else l.setTextColor(Color.parseColor("#2D4D3C"));

        l.setText(msg);
    }
    private void showProgress(){
        ((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
    }
    /**
     * Checks inputs before sending: the amount must parse as an int, and the trimmed reference
     * must not be empty. Each failure focuses the field, shows an error and returns without
     * starting any work. The reference field is rewritten with its trimmed text.
     */
    public void OnClickTraspasar(View view) {

            TextView monto= ((TextView)findViewById(R.id.traspaso_monto));
            TextView referencia= ((TextView)findViewById(R.id.traspaso_referencia));

            try {
                int m = Integer.parseInt(monto.getText().toString());
            } catch (Exception ex) {
                monto.requestFocus();
                showMessage("Revise monto ingresado", 2);
                return;
            }

            try {
                referencia.setText(referencia.getText().toString().trim());
                if(referencia.getText().toString().length()==0){
                    referencia.requestFocus();
                    showMessage("Ingrese un valor en la referencia.", 2);
                    return;
                }
            } catch (Exception ex) {
                referencia.requestFocus();
                showMessage("Revise referencia.", 2);
                return;
            }

        ATRecargaApp app = (ATRecargaApp) this.getApplication();

        // Busy state: the progress bar is shown and the apply button is hidden, so it cannot be
        // pressed again until a handler message or the catch below restores it.
        showProgress();

        showMessage("Procesando...", 0);
        Button b = (Button)findViewById(R.id.traspaso_aplicar);
        b.setVisibility(View.GONE);

        // Any failure while building or starting the task restores the button and reports a
        // generic error. No handler message arrives in that case.
        try {

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.traspaso_referencia)).getWindowToken(), 0);
            imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.traspaso_monto)).getWindowToken(), 0);

            TransferTask t = new TransferTask(this);
            // bankId is fixed at 0. operatorId stays 0 unless the phone is xCarrier, where the
            // spinner's selected carrier name is looked up to its id.
            t.amount = Integer.parseInt(monto.getText().toString());
            t.bankId = 0;
            t.entityId = accountId;
            t.reference = referencia.getText().toString();
            if(app.selectedPhone.equals("xCarrier"))
                t.operatorId = app.findCarrierByName(((Spinner)findViewById(R.id.traspaso_operator)).getSelectedItem().toString()).id;

            Thread thread = new Thread(t);
            thread.start();
        }
        catch (Exception ex)
        {
            hideProgress();
            b.setVisibility(View.VISIBLE);

            showMessage("Error procesando solicitud. Revise datos ingresados.!", 2);
        }

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traspaso);
        this.setTitle("TRASPASO");
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        loadOperators();

        // Extras are read only on a fresh start, not when restoring from saved state. The id extra
        // is a string parsed to an int, so a non-numeric value throws here.
        if(savedInstanceState == null) {
            // Get extras from main activity
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // Parameters were sent
                String clientName = extras.getString("name");
                accountId = Integer.parseInt(extras.getString("id"));
                // update label
                ((TextView)findViewById(R.id.traspaso_title)).setText("Cliente:" + "\n" + clientName);
            }
        }

        handler= new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // what 0 carries a reply for onTransferResponse, and 1 carries an error message
                // for onTransferError. msg.obj is the finished task, which holds either text.
                TransferTask task = (TransferTask)msg.obj;
                switch (msg.what)
                {
                    case 0:
                        onTransferResponse(task.response);
                        break;
                    case 1:{
                        onTransferError(task.errorMessage);
                        break;
                    }
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.traspaso, menu);
        return true;
    }

    // Escapes XML special characters; null stays null
    private static String escapeXml(String value) {
        // Applied to the string values placed into the request envelope (user, password and
        // reference); for example, A&B becomes A&amp;B. The int fields are concatenated directly.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Transfer parameters are filled in on the UI thread before the thread starts. The worker
     * writes response or errorMessage and then posts itself, so the handler reads them only after
     * the work ends.
     */
    class TransferTask implements Runnable {

        public String errorMessage = "";
        public String response = "";

        public int entityId = 0;
        public int amount = 0;
        public String reference = "";
        public int bankId = 0;
        public int operatorId = 0;

        private TraspasoActivity activity;

        public TransferTask(TraspasoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {

            try{
                ATRecargaApp app = ATRecargaApp.getInstance();
                String transactUrl = app.getTransactUrl(app.platform);

                HttpClient client = ServiceHolder.getService();
                HttpPost httpRequest = new HttpPost(transactUrl);

                try {
                    app = (ATRecargaApp)activity.getApplication();
                    // The envelope is built by string concatenation. Inside a req element come the
                    // two credentials, then entity, amount, reference, bank and operator, in that
                    // order.
                    AbstractHttpEntity body = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope " +
                            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                            "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>" +
                            "<Traspaso xmlns=\"http://soapservice.example/\"><req>" +
                            "<AuthenticationId>"+escapeXml(app.username)+"</AuthenticationId>"+
                            "<AuthenticationPassword>"+escapeXml(app.password)+"</AuthenticationPassword>"+
                            "<FK_entities>"+entityId+"</FK_entities>"+
                            "<amount>"+amount+"</amount>"+
                            "<referencia>"+escapeXml(reference)+"</referencia>"+
                            "<FK_banks>"+bankId+"</FK_banks>"+
                            "<operator_id>"+operatorId+"</operator_id>"+
                            "</req></Traspaso></soap12:Body></soap12:Envelope>",
                            "UTF-8");

                    body.setContentType("application/soap+xml");

                    httpRequest.setEntity(body);

                    // Send the request and read the response body
                    response = EntityUtils.toString(client.execute(httpRequest).getEntity());

                    activity.handler.obtainMessage(0, this).sendToTarget();

                } catch (ClientProtocolException e) {
                    errorMessage = "ClientProtocolException:" + e.getMessage();
                    activity.handler.obtainMessage(1, this).sendToTarget();
                } catch (IOException e) {
                    errorMessage ="IOException:" + e.getMessage();
                    activity.handler.obtainMessage(1, this).sendToTarget();
                }

            }
            catch (Exception ex){
                errorMessage ="Exception:" + ex.getMessage();
                activity.handler.obtainMessage(1, this).sendToTarget();
            }
        }
    }
}
