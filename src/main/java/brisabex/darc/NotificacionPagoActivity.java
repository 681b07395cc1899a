/*
 * Lets a user report a bank deposit: they pick one of the accounts fetched from a SOAP data
 * service, enter amount, reference, date, time, payment method and an optional RFC, can attach a
 * receipt photo, and confirm. Background threads do every network call and post results to the
 * single Handler built in onCreate. That Handler routes each message by arg1 (1 submission status,
 * 2 account selection, 3 catalog lists) and arg2 (the sub-case), then updates views on the main
 * thread. Submission makes two passes through OnClickBtnAceptar: a button press validates and asks
 * the verification service, and the handler's reply re-enters it with a null view to send the SOAP
 * payment notification through PhotoHandler. The chosen account is shared through
 * selectedAccountId, where 0 means none.
 */
package brisabex.darc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import brisabex.saldopag0.R;

import app.util.BackgroundTask;
import app.util.ServiceHolder;
import app.util.Utils;
import brisabex.darc.ws.SoapService;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.http.client.ClientProtocolException;
import dialogs.ConfirmDialog;
import dialogs.DatePickerFragment;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificacionPagoActivity extends Activity {

    /**
     * Shared by this activity's AccountAdapters; the first one constructed fetches it from the
     * system service.
     */
    private LayoutInflater inflater;
    /**
     * Id of the chosen BankAccount. Only the handler's arg1 2 message changes it.
     * findSelectedAccount, the row checkmarks and validation all compare against it.
     */
    int selectedAccountId = 0;
    /**
     * Created in onCreate on the main thread, so messages sent from the worker threads are handled
     * there. See its callback for the arg1/arg2 codes.
     */
    Handler handler;


    EditText referenceEdit, amountEdit, dateEdit, timeEdit;
    ListView accountList;
    /**
     * Its adapter is replaced each time a payment-method list arrives for a newly chosen account.
     */
    Spinner paymentSpinner = null;
    Spinner rfcSpinner = null;

    PhotoHandler photoHandler;
    AccountAdapter adapter;


    /**
     * Plain record of one account row from the data service. The constructor turns a null holder
     * into "" so the "Titular: " label never shows "null".
     */
    static class BankAccount {
        public String client;
        public String bank;
        public String accountNumber;
        public int id;
        public String holder;

        public BankAccount(String client, String accountNumber, String bank, int id, String holder) {
            this.id = id;
            this.client = client;
            this.accountNumber = accountNumber;
            this.bank = bank;
            this.holder = (holder == null)?"":holder;
        }
    }

    /**
     * Stateless XML pull parser for the data-service reply. It expects a NewDataSet root whose
     * "any" children each hold one account's fields as child elements.
     */
    abstract static class BankAccountParser {

        /**
         * With a null namespace, require() checks only the event type and tag name.
         * FEATURE_PROCESS_NAMESPACES is off, so prefixed names would be compared literally.
         */
        private static final String ns = null;

        /**
         * nextTag moves to the root start tag, and readAccounts then requires it to be NewDataSet
         * or throws XmlPullParserException. The finally block closes the stream whether parsing
         * succeeds or fails.
         */
        private static List parse(InputStream in) throws IOException, XmlPullParserException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the bytes and the XML
                // declaration.
                parser.setInput(in, null);
                parser.nextTag();
                return readAccounts(parser);
            } finally {
                in.close();
            }
        }

        /**
         * Encodes the extracted fragment as UTF-8 bytes so the stream parser can read it.
         */
        private static List parseXml(String xml) throws IOException, XmlPullParserException {
            InputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            return parse(in);
        }

        /**
         * Integer.parseInt throws NumberFormatException on empty or non-numeric text. For example,
         * <id/> yields "" from readText, and the exception escapes parse to the caller's catch.
         */
        private static int readId(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, "id");
            int id = Integer.parseInt(readText(parser));
            parser.require(XmlPullParser.END_TAG, ns, "id");
            return id;
        }

        private static String readBank(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, "banco");
            String banco = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "banco");
            return banco;
        }

        /**
         * Each child start tag is dispatched by name. Every reader consumes through its own end
         * tag, so the next END_TAG the loop sees is the entry's closing tag. Missing fields stay
         * null or 0, and a repeated child overwrites the earlier value.
         */
        private static BankAccount readAccountEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, "any");
            String cliente = null;
            String condigo = null;
            String bank = null;
            String holder= null;
            int id = 0;
            // Text and whitespace events between child tags are skipped by the continue below.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("cuenta_bancaria")) {
                    condigo = readAccountNumber(parser);
                } else if (name.equals("banco")) {
                    bank = readBank(parser);
                } else if (name.equals("cliente")) {
                    cliente = readClient(parser);
                } else if (name.equals("id")) {
                    id = readId(parser);
                } else if (name.equals("titular")) {
                    holder = readHolder(parser);
                } else {
                    skipElement(parser);
                }
            }
            return new BankAccount(cliente,condigo, bank, id, holder);
        }

        private static String readHolder(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, "titular");
            String holder = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "titular");
            return holder;
        }

        private static String readClient(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, "cliente");
            String cliente = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "cliente");
            return cliente;
        }

        private static String readAccountNumber(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, ns, "cuenta_bancaria");
            String condigo = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "cuenta_bancaria");
            return condigo;
        }

        /**
         * Collects one BankAccount per "any" child of NewDataSet. Any other child element is
         * skipped whole, including its nested tags.
         */
        private static List readAccounts(XmlPullParser parser) throws IOException, XmlPullParserException {
            List cuentas = new ArrayList();

            parser.require(XmlPullParser.START_TAG, ns, "NewDataSet");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the entry tag
                if (name.equals("any")) {
                    BankAccount ac = readAccountEntry(parser);
                    if (ac != null) {
                        cuentas.add(ac);
                    }
                } else {
                    skipElement(parser);
                }
            }
            return cuentas;
        }

        /**
         * Leaves the parser on the element's end tag. For <banco>X</banco>, next() returns TEXT
         * "X" and nextTag moves to </banco>. For an empty <banco/>, next() is already the END_TAG,
         * so "" is returned and the caller's require still passes.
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
         * Skips the current element and everything nested in it by counting depth. For <a><b/></a>
         * starting at <a>: depth 1, <b> makes 2, </b> makes 1, </a> makes 0 and the loop stops on
         * </a>.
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
    }

    /**
     * Owns the receipt ImageView. A non-empty selectedImageName marks that a picture is attached.
     * sendPayment reads the picture back from the view's drawable rather than from a stored
     * bitmap.
     */
    class PhotoHandler {
        ImageView imageView;
        String selectedImageName = "";


        public PhotoHandler(ImageView imageView) {
            this.imageView = imageView;
            imageView.setImageResource(R.drawable.camara);
        }


        /**
         * Uses request code 1, which onActivityResult routes to onCameraResult. If no app can
         * handle the capture intent, nothing happens.
         */
        private void launchCamera() {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 1);
            }
        }

        public class PaymentResult {
            public Boolean success;
            public String folio;
            public String message;
        }
        /**
         * Runs on a worker thread started by the second pass of OnClickBtnAceptar, and blocks on
         * the SOAP call. The result starts as a failure with an empty folio. Any exception leaves
         * success false and puts the exception text into message.
         */
        private PaymentResult sendPayment(String comments) {
            PaymentResult result = new PaymentResult();
            result.success = false;
            result.folio = "";

            // OnClickBtnAceptar only reaches this path after findSelectedAccount returned a
            // non-null account during validation.
            BankAccount bankAccount = adapter.findSelectedAccount();



            //URL de la conexion
            ATRecargaApp app = ATRecargaApp.getInstance();
            String Url_WS = app.getMachineUrl(ATRecargaApp.Platform.default_platform);

            SoapObject soopObj;

            MarshalBase64 transport = null;

            try {
                soopObj = new SoapObject("http://payapp.example/", "PayNotification");

                transport = new MarshalBase64();

                // With a picture attached, the displayed bitmap is re-encoded as PNG. PNG is
                // lossless, so the quality argument of 100 has no effect. setImageBitmap wraps
                // bitmaps in a BitmapDrawable, which is what allows the cast.
                if (NotificacionPagoActivity.this.photoHandler.selectedImageName.length() > 0) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    try {
                        soopObj.addProperty("fcontent", byteArray);
                        soopObj.addProperty("fileName", NotificacionPagoActivity.this.photoHandler.selectedImageName);
                    } catch (Exception e) {

                    }
                } else {
                    // Without a picture the two file fields are still sent, as empty strings.
                    soopObj.addProperty("fcontent", "");
                    soopObj.addProperty("fileName", "");
                }


                String dateTime = dateEdit.getText().toString();
                String time = timeEdit.getText().toString();
                // Joins the two text fields and appends seconds. A date text D and a time "09:05"
                // give "D 09:05:00".
                String datetime = String.format("%s %s:00", dateTime, time);

                String amount = amountEdit.getText().toString();
                String reference = referenceEdit.getText().toString();
                String paymentType = paymentSpinner.getSelectedItem().toString();
                // Stays "" when the RFC spinner has no selection, because getSelectedItem then
                // returns null and toString throws.
                String invoiceRfc = "";
                try {
                    invoiceRfc = rfcSpinner.getSelectedItem().toString();
                } catch (Exception e) {

                }

                soopObj.addProperty("user", app.username);
                soopObj.addProperty("password", app.password);
                soopObj.addProperty("ddMMyyyyHHmmss", datetime);
                soopObj.addProperty("bank", bankAccount.bank);
                soopObj.addProperty("reference", reference);
                soopObj.addProperty("amount", amount);
                soopObj.addProperty("carrier", 0);
                soopObj.addProperty("bank_account", bankAccount.accountNumber);
                soopObj.addProperty("forma_pago", paymentType);
                soopObj.addProperty("rfc_factura", invoiceRfc);

                SoapSerializationEnvelope soapEnv = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                soapEnv.dotNet = true;

                soapEnv.setOutputSoapObject(soopObj);

                transport.register(soapEnv);
                HttpTransportSE clienteExterno = new HttpTransportSE(Url_WS);
                // Blocking network call; the response envelope is filled in place and read back
                // through getResponse.
                clienteExterno.call("http://payapp.example/PayNotification",soapEnv);


                SoapObject resSOAP = (SoapObject) soapEnv.getResponse();


                resSOAP.getProperty("success");
                // Boolean.parseBoolean ignores case: "true" or "True" gives true, and any other
                // text, or a missing property's string, gives false.
                result.success = Boolean.parseBoolean(resSOAP.getProperty("success").toString());
                result.folio = resSOAP.getProperty("folio").toString();
                result.message = resSOAP.getProperty("comment").toString();

            } catch (Exception exc) {
                String errMsg = exc.getMessage();
                Log.i("payapp", String.valueOf(errMsg));
                result.message = "Excepcion en la llamada: " + errMsg;
            }

            return result;
        }

        /**
         * Without an output URI the capture intent returns only a small thumbnail in the "data"
         * extra, which is shown directly. A cancelled capture restores the camera icon and clears
         * the name, so sendPayment sends empty file fields.
         */
        public void onCameraResult(int resultCode, Intent data) {
            if (resultCode == RESULT_OK) {
                Bitmap mph = (Bitmap) data.getExtras().get("data");
                imageView.setImageBitmap(mph);
                NotificacionPagoActivity.this.photoHandler.selectedImageName = "AndComp.jpg";
            }
            else {
                imageView.setImageResource(R.drawable.camara);
                NotificacionPagoActivity.this.photoHandler.selectedImageName = "";
            }
        }

        /**
         * Decodes the picked content URI through the content resolver. A cancelled pick or a URI
         * that cannot be opened restores the camera icon and clears the name.
         */
        public void onGalleryResult(int resultCode, Intent data) {
            if (resultCode == RESULT_OK) {
                try {
                    final Uri imageUri = data.getData();
                    final InputStream imageStream = NotificacionPagoActivity.this.getContentResolver().openInputStream(imageUri);
                    final Bitmap imagebmp = BitmapFactory.decodeStream(imageStream);

                    imageStream.close();

                    imageView.setImageBitmap(imagebmp);
                    NotificacionPagoActivity.this.photoHandler.selectedImageName = "AndComp.jpg";

                } catch (IOException e) {
                    imageView.setImageResource(R.drawable.camara);
                    NotificacionPagoActivity.this.photoHandler.selectedImageName = "";

                }
            }
            else {
                imageView.setImageResource(R.drawable.camara);
                NotificacionPagoActivity.this.photoHandler.selectedImageName = "";
            }
        }
    }

    /**
     * Backs the account ListView. It loads its own list on a worker thread and reports row taps to
     * the activity's handler instead of changing the selection directly.
     */
    class AccountAdapter extends BaseAdapter {

        NotificacionPagoActivity activity;

        List accounts;

        /**
         * The context must be this activity, because the cast is needed to read selectedAccountId
         * and the handler.
         */
        public AccountAdapter(Context context) {
            this.activity = (NotificacionPagoActivity) context;
            accounts = new ArrayList();
            if (inflater == null)
                inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Linear scan for the first account whose id equals selectedAccountId; returns null when
         * none matches.
         */
        public BankAccount findSelectedAccount() {
            BankAccount bAct = null;
            for (Object item : adapter.accounts) {
                BankAccount acc = (BankAccount) item;
                if (acc.id == selectedAccountId) {
                    bAct = acc;
                    break;
                }
            }
            return bAct;
        }

        /**
         * Runs the request on a new thread, which builds its own list: an empty one replaced by the
         * parsed list. Every failure path sets it to null, which falls through to the single
         * placeholder entry below, so the list is never left empty. The finished list replaces
         * the adapter's on the main thread, which then redraws the rows.
         */
        public void loadAccounts() {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ATRecargaApp app = ATRecargaApp.getInstance();
                        List accounts = new ArrayList();
                        try {
                            String Url_WS = app.getMachineUrl(ATRecargaApp.Platform.default_platform);

                            HttpClient client = ServiceHolder.getService();


                            HttpPost request = new HttpPost(Url_WS);
                            request.setHeader("SOAPAction", "http://payapp.example/GetDataSet");

                            // values are XML-escaped so they cannot alter the request structure
                            String xml = "";
                            xml += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
                            xml += "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"";
                            xml += " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
                            xml += " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
                            xml += "<soap:Body>";
                            xml += "<GetDataSet xmlns=\"http://payapp.example/\">";
                            xml += "<request>";
                            xml += "<username>" + TextUtils.htmlEncode(String.valueOf(app.username)) + "</username>";
                            xml += "<password>" + TextUtils.htmlEncode(String.valueOf(app.password)) + "</password>";
                            xml += "<licence>" + TextUtils.htmlEncode(String.valueOf(app.appId)) + "</licence>";
                            xml += "<sql_sentence>fa_banks|" + TextUtils.htmlEncode(String.valueOf(app.entityId)) + "</sql_sentence>";
                            xml += "<srcTable>any</srcTable>";
                            xml += "</request>";
                            xml += "</GetDataSet>";
                            xml += "</soap:Body>";
                            xml += "</soap:Envelope>";

                            // The body is sent as UTF-8 text/xml, with the SOAPAction header set
                            // above.
                            AbstractHttpEntity stringReqBody = new StringEntity(xml, "UTF-8");
                            stringReqBody.setContentType("text/xml");
                            request.setEntity(stringReqBody);

                            String res = EntityUtils.toString(client.execute(request).getEntity());


                            try {
                                // Cuts the NewDataSet element out of the SOAP envelope before
                                // parsing. If "<NewDataSet" is absent, indexOf returns -1 and
                                // substring throws; the outer catch handles that and the
                                // placeholder is used.
                                String extracted = res.substring(res.indexOf("<NewDataSet"), res.indexOf("</NewDataSet>") + 14);
                                accounts = BankAccountParser.parseXml(extracted);
                            } catch (XmlPullParserException e) {
                                accounts = null;
                            }
                        } catch (ClientProtocolException exc) {
                            accounts = null;
                        } catch (IOException exc) {
                            accounts = null;
                        } catch (Exception e) {
                            accounts = null;
                        }
                        if (accounts == null) accounts = new ArrayList();
                        // The placeholder has id 0, the same value as "nothing selected". Tapping
                        // it therefore sends no selection message, and validation still reports a
                        // missing account.
                        if (accounts.size() == 0) {
                            NotificacionPagoActivity.BankAccount ba = new NotificacionPagoActivity.BankAccount("PROVEEOR NO DEFINIO CUENTA PARA NOTIFICAR DEPOSITOS",
                                    "00000000000", "BANCO NO VALIDO", 0, "Titular: xxx");
                            accounts.add(ba);
                        }
                        final List loaded = accounts;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AccountAdapter.this.accounts = loaded;
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
                thread.start();
            } catch (Exception exc) {
            }
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int i) {
            return accounts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            // Reuses the recycled row view when there is one, and rebinds every field so no stale
            // values remain.
            NotificacionPagoActivity.BankAccount ac = (NotificacionPagoActivity.BankAccount) accounts.get(pos);
            if (ac == null) return null;
            if (view == null) {
                view = inflater.inflate(R.layout.cuenta_bancaria_row, null);
            }
            // The click listener reads the account back from the tag, which stays correct when a
            // recycled row is rebound to a different account.
            view.setTag(ac);

            ImageView iv = view.findViewById(R.id.imageView1);
            // Only the row whose id equals selectedAccountId gets the accept icon;
            // notifyDataSetChanged in the handler redraws this after a selection.
            if (ac.id == activity.selectedAccountId) {
                iv.setImageResource(R.drawable.ic_launcher_accept);
            } else {
                iv.setImageResource(R.drawable.ghex);
            }

            TextView tv = view.findViewById(R.id.cuenta_tv);
            tv.setText(ac.accountNumber);
            tv = view.findViewById(R.id.cliente_tv);
            tv.setText(ac.client);
            tv = view.findViewById(R.id.banco_tv);
            tv.setText(ac.bank);

            tv = view.findViewById(R.id.titular);
            tv.setText("Titular: " + ac.holder);


            // Tapping an already-selected row sends nothing. Otherwise arg1 2 carries the new id
            // in arg2, and the handler updates the selection, label and payment methods on the
            // main thread.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NotificacionPagoActivity.BankAccount bac = (NotificacionPagoActivity.BankAccount) v.getTag();
                    if (bac.id != activity.selectedAccountId) {

                        Message msg = new Message();
                        msg.arg1 = 2;
                        msg.arg2 = bac.id;
                        activity.handler.sendMessage(msg);
                    }
                }
            });
            return view;
        }
    }


    /**
     * Returns true only when CAMERA is already granted. Otherwise it requests the permission,
     * either after the explanation dialog or directly, and returns false. The camera then opens
     * from onRequestPermissionsResult with request code 2.
     */
    private Boolean checkCameraPermission() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                // onPreExecute shows the dialog. doInBackground polls answer once a second until a
                // button sets it to 1 (Si) or 2 (No). onPostExecute requests the permission only
                // for 1.
                new BackgroundTask() {

                    int answer = 0;

                    // waits until the user answers the dialog
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        while (answer == 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException exc) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        if (answer == 1) {
                            // GET CAMERA PERMISSION
                            ActivityCompat.requestPermissions(NotificacionPagoActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    2);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        new AlertDialog.Builder(NotificacionPagoActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Permiso de uso camara")
                                .setMessage("Se requiere el permiso de uso de camara para tomar foto del comprobante de pago, dar permiso de uso de camara ?")
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        answer = 1;
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                answer = 2;
                            }
                        }).show();
                    }
                }.execute();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        2);
            }

            return false;
        }

        return true;
    }


    /**
     * Starts the payment spinner with one empty item, so getSelectedItem is non-null until the
     * real methods for a chosen account arrive.
     */
    private void initPaymentSpinner() {
        List<String> options = new ArrayList<>();
        options.add("");

        Spinner spinner = this.findViewById(R.id.SpinnerFormaPago);

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, options);
        spinner.setAdapter(adapter);
    }

    /**
     * Fetches the user's RFCs on a worker thread and posts them as arg1 3, arg2 1. Exceptions are
     * swallowed, leaving the RFC spinner as the layout created it.
     */
    private void loadRfcs() {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    ATRecargaApp app = ATRecargaApp.getInstance();

                    SoapService service = new SoapService();
                    List<SoapService.MisRfc> rfcs = service.getMisRFCs(app.username, app.password, app.appId);

                    Message msg = new Message();
                    msg.arg1 = 3; // indica mensaje variado segun la respuesta Http
                    msg.arg2 = 1; // indicador de mensaje de RFCs del cliente
                    msg.obj = rfcs;
                    handler.sendMessage(msg);

                } catch (Exception eg) {
                }
            }
        });
        thread.start();
    }

    /**
     * Fetches payment methods for the given account on a worker thread and posts them as arg1 3,
     * arg2 2. The handler calls it after each new account selection.
     */
    private void loadPaymentMethods(final int bankAccountId) {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    ATRecargaApp app = ATRecargaApp.getInstance();

                    SoapService service = new SoapService();
                    List<SoapService.FormaPago> methods = service.getFormasPago(app.username, app.password, app.appId, bankAccountId);

                    Message msg = new Message();
                    msg.arg1 = 3; // indica mensaje variado segun la respuesta Http
                    msg.arg2 = 2; // indicador de mensaje de formas de pago
                    msg.obj = methods;
                    handler.sendMessage(msg);

                } catch (Exception eg) {
                    eg.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Sets a typeface loaded from the app's assets on the clip icon text view.
     */
    private void applyIconFont() {

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        TextView iconoclip = findViewById(R.id.cliptext);
        iconoclip.setTypeface(font);
    }

    /**
     * Shows a single-button dialog used for the final success or error message.
     */
    private void showDialog(String title, String msg) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(title);
        builder1.setMessage(msg);
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * While loading, the accept button is GONE, so it cannot be pressed again until loading ends.
     */
    private void setLoading(Boolean loading) {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        Button btn = (Button)findViewById(R.id.AceptBtn);
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Validates all fields and collects every error before deciding, so the user sees them all at
     * once. A non-null view (button press) leads to the confirmation and verification step. A null
     * view (re-entry from the handler) sends the payment notification.
     */
    public void OnClickBtnAceptar(View view) {
        String rerrores = "";
        int ok_ = 1;


        // lookin for bank account
        if (selectedAccountId == 0) {
            rerrores += ">Falta indicar cuenta";
            ok_ = 0;
        }

        // An amount below 100 or unparsable text fails. "99.5" gives the minimum-amount error and
        // "abc" gives the invalid-amount error.
        double amount = 0;
        try {
            amount = Double.parseDouble(amountEdit.getText().toString());
            if (amount < 100) {
                rerrores += "\n>Monto mínimo 100";
                ok_ = 0;
            }
            // Rewrites the field with the parsed double, so "150" is shown as "150.0".
            amountEdit.setText("" + amount);
        } catch(Exception exc) {
            rerrores += "\n>Monto Invalido";
            ok_ = 0;
        }

        String reference = referenceEdit.getText().toString().trim();
        // The trimmed reference must be longer than 3 characters: "ABCD" passes and " ABC " fails.
        if (reference.length() <= 3) {
            rerrores += "\n>Referencia invalida";
            ok_ = 0;
        }
        referenceEdit.setText(reference);

        String time = timeEdit.getText().toString();
        // The time picker opens at 0:00, so accepting it unchanged produces "00:00", which is
        // rejected here.
        if (time.equals("00:00")) {
            rerrores += "\n>Hora invalida";
            ok_ = 0;
        }

        // find the bank account object
        BankAccount bAct = adapter.findSelectedAccount();
        if (bAct == null) {
            rerrores += "\n>Cuenta no seleccionada";
            ok_ = 0;
        }

        // payment
        try {
            // The value is unused; only the exception matters, because a null selection makes
            // toString throw.
            String paymentMethod = this.paymentSpinner.getSelectedItem().toString();
        } catch (Exception e) {
            rerrores += "\n>Forma de pago no seleccionada";
            ok_ = 0;
        }


        if (ok_ == 1) {
            // A null view means the verification step has already run, so the payment is sent
            // directly on a worker thread. Its outcome is posted as arg1 1, arg2 2 on success or 3
            // on failure.
            if (view == null) {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        PhotoHandler.PaymentResult result = photoHandler.sendPayment("Comprobante");

                        Message msg = new Message();
                        msg.arg1 = 1; // indica mensaje de Http
                        msg.arg2 = result.success ? 2 : 3; // indicador de finalizado
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                });
                thread.start();
            } else {

                String invoiceRfc = "";
                try {
                    invoiceRfc = this.rfcSpinner.getSelectedItem().toString();
                } catch (Exception e) {

                }

                String dateTime = dateEdit.getText().toString();
                String datetime = String.format("%s %s:00", dateTime, time);


                // Collects the values for the verification service; the same values are shown in
                // the confirmation dialog.
                SoapClient.DepositNotificationData data = new SoapClient.DepositNotificationData();

                data.invoiceRfc = invoiceRfc;
                data.carrier = "";
                data.amount = amount;
                data.reference = reference;
                data.bank = bAct.bank;
                data.bankAccount = bAct.accountNumber;
                data.password = ATRecargaApp.getInstance().password;
                data.user = ATRecargaApp.getInstance().username;
                data.paymentType = this.paymentSpinner.getSelectedItem().toString();
                data.dateTime = datetime;

                ConfirmDialog cmf = ConfirmDialog.create(this);
                // The ordered map keeps the rows in the order they are put.
                Utils.OrderedMap data2 = new Utils.OrderedMap();
                data2.put("Cuenta", data.bankAccount);
                data2.put("Banco", data.bank);
                data2.put("Empresa", bAct.client);
                data2.put("Titular", bAct.holder);
                data2.put("Referencia", reference);
                data2.put("Monto", "" + data.amount);
                data2.put("Fecha depósito", data.dateTime);

                cmf.setItems(data2).
                        setTitle("Confirmar notificación de depósito").
                        setPositiveButton("Aceptar", new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Accepting runs verifyDeposit off the main thread. A failed call
                                // is turned into a response with returnCode -1 and the exception
                                // text, so the handler always receives a response object.
                                Thread thread = new Thread(new Runnable() {
                                    public void run() {
                                        SoapClient client = new SoapClient();

                                        SoapClient.VerifyDepositResponse response;

                                        try {
                                            response = client.verifyDeposit(data);
                                        } catch (Exception e) {

                                            response = new SoapClient.VerifyDepositResponse();
                                            response.returnCode = -1;
                                            response.message = "Error contactando al servidor: " + e.getMessage();
                                        }

                                        Message msg = new Message();
                                        msg.arg1 = 1; // indica mensaje de Http
                                        msg.arg2 = 4; // indicador de finalizado
                                        msg.obj = response;
                                        handler.sendMessage(msg);
                                    }
                                });
                                thread.start();
                                // Switches to the progress bar right after the thread starts; the
                                // handler's success or error branches, or Cancelar in the
                                // verification dialog, switch it back.
                                setLoading(true);

                                cmf.dismiss();
                            }
                        }).
                        setNegativeButton("Cerrar", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cmf.dismiss();
                            }
                        }).
                        show(findViewById(R.id.mainview));
            }
        }
        else {


            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("ERROR datos ingresados");
            dlgAlert.setMessage(rerrores);
            dlgAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Message msg = new Message();
                    msg.arg1 = 1; // indica mensaje de Http
                    msg.arg2 = 4; // indicador de finalizado
                    handler.sendMessage(msg);
                    dialog.dismiss();
                }
            });
            dlgAlert.create().show();


        }
    }

    /**
     * Uses request code 2, which onActivityResult routes to onGalleryResult.
     */
    public void OnClick_abrirGaleria(View view) {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(galleryIntent, "Seleccione archivo a subir "), 2);
    }

    /**
     * When permission is missing, this call starts the request, and onRequestPermissionsResult
     * opens the camera later.
     */
    public void OnClick_larzarCamara(View view) {
        if (checkCameraPermission()) {
            photoHandler.launchCamera();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the camera capture and 2 is the gallery pick.
        if (requestCode == 1) {
            photoHandler.onCameraResult(resultCode, data);
        }
        else if (requestCode == 2) {
            photoHandler.onGalleryResult(resultCode, data);
        }
    }


    // FUNCIONES INICIALIZACION
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacion_pago);


        // Forces the light theme regardless of the system night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // prepare ui elements
        referenceEdit = (EditText) this.findViewById(R.id.reference);
        amountEdit = (EditText) this.findViewById(R.id.amount);
        accountList = (ListView) this.findViewById(R.id.ListCuentas);
        paymentSpinner =  this.findViewById(R.id.SpinnerFormaPago);
        rfcSpinner = this.findViewById(R.id.SpinnerRFCs);

        applyIconFont();
        initPaymentSpinner();

        // select account
        TextView accountLabel = this.findViewById(R.id.label_cuenta);
        final LinearLayout linearCuenta = this.findViewById(R.id.linear_cuenta);
        // The account list starts collapsed; tapping the label toggles it, and choosing an account
        // collapses it again.
        linearCuenta.setVisibility(View.GONE);
        accountLabel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if (linearCuenta.getVisibility() == View.GONE) {
                   linearCuenta.setVisibility(View.VISIBLE);
               }
               else {
                   linearCuenta.setVisibility(View.GONE);
               }
           }
        });



        //Preparando FechaDeposito Editbox para DatePicker
        dateEdit = (EditText) this.findViewById(R.id.fechaDepositoET);
        dateEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                FragmentManager fragmentManager = getFragmentManager();
                DatePickerFragment newFragment = new DatePickerFragment();
                EditText view = (EditText)vw;
                newFragment.setTargetView(view);

                // Set minimum date
                Calendar cal = Calendar.getInstance();

                // go 3 months back
                int moths = cal.get(Calendar.MONTH) - 3;
                cal.set(Calendar.MONTH, moths);
                Calendar from = cal;

                // go today
                cal = Calendar.getInstance();
                Calendar to = cal;
                newFragment.setDateRange(from, to);
                newFragment.show(fragmentManager, "Fecha del deposito");
            }
        });

        timeEdit = (EditText) this.findViewById(R.id.horaDeposito);

        timeEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                TimePickerDialog dialog = new TimePickerDialog(NotificacionPagoActivity.this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        ((EditText) v).setText(String.format("%02d:%02d",hourOfDay,minute));
                    }
                }, 0,0, true);
                dialog.setTitle("Hora de deposito");
                dialog.show();

            }
        });

        // prepare accounts list
        adapter = new AccountAdapter(this);
        // The load runs on a worker thread, so the list adapter is attached before the accounts
        // arrive.
        adapter.loadAccounts();
        accountList.setAdapter(adapter);

        final Button boton = (Button) findViewById(R.id.AceptBtn);


        //Vamos a implementar un nuevo objeto Handler receptor de mensajes
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // an answer that arrives after the screen is gone has no window to show on
                if (isDestroyed()) return false;

                if (msg.arg1 == 1) {
                    // status of the notification sending
                    if (msg.arg2 == 1) {
                        boton.setText("*** Notificando..  ***");
                        boton.setBackgroundColor(Color.GREEN);
                        boton.setFocusable(true);
                        boton.requestFocus();
                    } else if (msg.arg2 == 2) { // OK

                        setLoading(false);

                        boton.setEnabled(true);

                        boton.setBackgroundColor(Color.LTGRAY);
                        boton.setText("Aceptar.");

                        // After a successful notification, reference and amount are cleared; the
                        // other fields keep their values.
                        referenceEdit.setText("");
                        amountEdit.setText("");

                        PhotoHandler.PaymentResult result = (PhotoHandler.PaymentResult)msg.obj;
                        showDialog("Notificacion EXITOSA","La notificacion ha sido registrada con exito."+
                                " Folio "+result.folio);
                    } else if (msg.arg2 == 3) { // error

                        setLoading(false);
                        boton.setEnabled(true);
                        boton.setBackgroundColor(Color.LTGRAY);
                        boton.setText("Aceptar.");

                        PhotoHandler.PaymentResult result = (PhotoHandler.PaymentResult)msg.obj;
                        showDialog("Notificacion ERROR",result.message);


                    } else if (msg.arg2 == 4) {

                        // A non-zero returnCode shows the service message and lets the user
                        // continue (Notificar) or stop (Cancelar). A zero code goes straight to
                        // the second pass of OnClickBtnAceptar. A null response, sent by the OK of
                        // the validation error dialog, ends here.
                        SoapClient.VerifyDepositResponse response = (SoapClient.VerifyDepositResponse)msg.obj;

                        if (response != null && response.returnCode != 0) {

                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(NotificacionPagoActivity.this);
                            dlgAlert.setTitle("Mensaje");
                            dlgAlert.setMessage(response.message);
                            dlgAlert.setPositiveButton("Notificar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    OnClickBtnAceptar(null);
                                }
                            });

                            dlgAlert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    setLoading(false);
                                }
                            });
                            dlgAlert.create().show();
                        }
                        else if (response != null) {
                            OnClickBtnAceptar(null);
                        }
                    }
                } else if (msg.arg1 == 2) {

                    // The selection is stored before findSelectedAccount runs, because that method
                    // matches against this field.
                    selectedAccountId = msg.arg2;
                    BankAccount bAct = adapter.findSelectedAccount();

                    // Redraws the rows so the checkmark moves to the new account.
                    adapter.notifyDataSetChanged();
                    TextView accountLabel = findViewById(R.id.label_cuenta);
                    accountLabel.setText("Cuenta " + bAct.accountNumber);

                    LinearLayout linear = findViewById(R.id.linear_cuenta);
                    linear.setVisibility(View.GONE);

                    // Each selection replaces the payment-method spinner with that account's
                    // methods.
                    loadPaymentMethods(selectedAccountId);

                } else if (msg.arg1 == 3) {

                    if (msg.arg2 == 1) {
                        List<SoapService.MisRfc> msg_inner = (List<SoapService.MisRfc>) msg.obj;

                        List<String> rfcs = new ArrayList<String>();
                        // An empty first entry makes "no RFC" the default choice.
                        rfcs.add("");

                        for (SoapService.MisRfc rfc : msg_inner) {
                            rfcs.add(rfc.rfc);
                        }

                        Spinner spinner = findViewById(R.id.SpinnerRFCs);

                        ArrayAdapter adapter = new ArrayAdapter(NotificacionPagoActivity.this, android.R.layout.simple_spinner_dropdown_item, rfcs);
                        spinner.setAdapter(adapter);

                    } else if (msg.arg2 == 2) {
                        List<SoapService.FormaPago> msg_inner = (List<SoapService.FormaPago>) msg.obj;

                        List<String> options = new ArrayList<>();

                        for (SoapService.FormaPago payment : msg_inner) {
                            options.add(payment.name);
                        }
                        // An empty method list still gets one "" item, so getSelectedItem stays
                        // non-null.
                        if (options.size() == 0) {
                            options.add("");
                        }

                        Spinner spinner = findViewById(R.id.SpinnerFormaPago);

                        ArrayAdapter adapter = new ArrayAdapter(NotificacionPagoActivity.this, android.R.layout.simple_spinner_dropdown_item, options);
                        spinner.setAdapter(adapter);
                    }
                }

                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });


        // The RFC fetch starts once the handler exists, on its own thread; its result comes back
        // through the handler as arg1 3, arg2 1.
        loadRfcs();

        ImageView iView = (ImageView) this.findViewById(R.id.comprobanteImg);
        // PhotoHandler is created after the handler and the adapter; its constructor shows the
        // camera placeholder icon.
        photoHandler = new PhotoHandler(iView);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notificacion_pago, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything else.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 2 matches both camera permission requests in checkCameraPermission.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    photoHandler.launchCamera();
                }
                return;
            }
        }
    }
}
