/*
 * Runs a two-factor login screen in three stages: it fetches the vias for the stored credentials,
 * lets the user pick one and request a token, then submits the typed token. Each network call runs
 * on a new background thread through Auth2faService and reports back through an on...Response
 * method that switches to the UI thread. The processing panel doubles as a busy flag, so clicks
 * are ignored while a request is outstanding. The accept button's text records the current stage
 * and decides whether a click sends or validates a token.
 */
package brisabex.darc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.io.IOException;

import brisabex.darc.ws.Auth2faService;
import brisabex.darc.ws.DTOs.TransactAPI.Basic_response;
import brisabex.darc.ws.DTOs.TransactAPI.GetVias2fa_request;
import brisabex.darc.ws.DTOs.TransactAPI.GetVias2fa_response;
import brisabex.darc.ws.DTOs.TransactAPI.Login2fa_request;
import brisabex.darc.ws.DTOs.TransactAPI.Login2fa_response;
import brisabex.darc.ws.DTOs.TransactAPI.SendToken2fa_request;
import brisabex.darc.ws.DTOs.TransactAPI.SendToken2fa_response;
import brisabex.saldopag0.R;

public class LoginSendTokenActivity extends AppCompatActivity {
    /**
     * Button captions that also act as state: OnClickAcceptButton compares the button text against
     * these exact strings, so changing one changes both the label and the dispatch.
     */
    String sendTokenLabel = "Enviarme Token";
    String validateTokenLabel = "Validar Token";
    /**
     * Text of the via last chosen in the spinner, sent with every token request; it stays empty
     * until the spinner reports its first selection.
     */
    String selectedVia = "";

    /**
     * Handler for the accept button. The keyboard is hidden first so it does not cover the
     * processing panel or toasts. A button text matching neither label does nothing.
     */
    public void OnClickAcceptButton(View theButton)
    {
        // The processing panel is visible while a request runs, so a second tap is dropped instead
        // of starting a parallel request.
        if(this.isProcessing())
            return;

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tokenInput.getWindowToken(), 0);

        String txtButton = acceptButton.getText().toString();
        if (txtButton.equals(sendTokenLabel)){
            sendToken();
        }else if (txtButton.equals(validateTokenLabel)){
            validateToken();
        }
    }

    /**
     * Asks for a new token over the currently selected via, skipping the request while another one
     * is still running.
     */
    public void OnClick_reenviaToken(View theLabel)
    {
        if(this.isProcessing())
            return;

        sendToken();
    }

    /**
     * Views bound once in bindViews; they must be set before any other method here touches them.
     */
    EditText tokenInput;
    Button acceptButton;
    LinearLayout viasLayout;
    LinearLayout processingLayout;
    LinearLayout tokenLayout;
    Spinner viasSpinner;
    TextView processingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sendtoken);
        // Sets the default night mode for the whole app, not just this screen, so every activity
        // uses the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Order matters: bindViews fills the fields that initViasSpinner and loadVias use, and the
        // spinner listener is attached before loadVias can fill the spinner.
        this.bindViews();
        this.initViasSpinner();
        this.loadVias();

        this.setTitle(R.string.app_name);
    }

    /**
     * Busy state is read from the panel's visibility rather than a separate flag; showProcessing
     * and hideProcessing are the only methods in this class that change it.
     */
    boolean isProcessing(){
        if (processingLayout.getVisibility() == View.VISIBLE)
            return true;
        return false;
    }

    void hideProcessing(){
        processingLayout.setVisibility(View.GONE);
        acceptButton.setVisibility(View.VISIBLE);
    }

    /**
     * Starts with the via, token and button areas hidden; the button becomes visible only once the
     * spinner reports a selection.
     */
    void initViasSpinner(){
        viasLayout.setVisibility(View.GONE);
        tokenLayout.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);

        viasSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each selection stores the item's text as the via and shows the button in its send
            // stage.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Object selected = parent.getItemAtPosition(pos);
                selectedVia = selected.toString();

                acceptButton.setVisibility(View.VISIBLE);
                acceptButton.setText(sendTokenLabel);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    void bindViews(){
        processingLayout = findViewById(R.id.ProcesandoDiv);
        tokenInput = findViewById(R.id.Token);
        acceptButton = findViewById(R.id.AcceptBtn);
        viasLayout = findViewById(R.id.ViasTokenDiv);
        tokenLayout = findViewById(R.id.TokenDiv);
        viasSpinner = findViewById(R.id.ViasSpinner);
        processingText = findViewById(R.id.ProcesandoText);
    }

    /**
     * Called from the sendToken worker with the service response, or null when the call threw
     * IOException. An rc of 0 moves the screen to the token-entry stage; any other rc shows the
     * server's msg and keeps the send stage.
     */
    void onSendTokenResponse(SendToken2fa_response response){
        final SendToken2fa_response theResponse = response;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (theResponse == null){
                    Toast.makeText(LoginSendTokenActivity.this, "Error procesando solicitud", Toast.LENGTH_SHORT).show();
                    acceptButton.setText(sendTokenLabel);
                }
                else if (theResponse.rc != 0){
                    Toast.makeText(LoginSendTokenActivity.this, theResponse.msg, Toast.LENGTH_SHORT).show();
                    acceptButton.setText(sendTokenLabel);
                }
                else {
                    tokenLayout.setVisibility(View.VISIBLE);
                    viasLayout.setVisibility(View.GONE);
                    acceptButton.setText(validateTokenLabel);
                }

                // Runs for every outcome so the busy panel is always cleared after a send attempt.
                hideProcessing();
                acceptButton.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Receives the via list from loadVias, or null after an IOException. On null or an empty list
     * a toast is shown and the screen closes, back to the login where the user can try again.
     */
    void onViasResponse(GetVias2fa_response response){
        final GetVias2fa_response theResponse = response;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (theResponse == null){
                    Toast.makeText(LoginSendTokenActivity.this, "Error obteniendo datos para obtener token", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (theResponse.vias == null || theResponse.vias.isEmpty()){
                    Toast.makeText(LoginSendTokenActivity.this, "Error de configuración, favor notificar problema", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else {
                    // Each via is displayed by its toString text, which is also what the selection
                    // listener stores in selectedVia.
                    ArrayAdapter<Object> adapter = new ArrayAdapter<>(LoginSendTokenActivity.this, android.R.layout.simple_spinner_item, theResponse.vias.toArray());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    viasSpinner.setAdapter(adapter);

                    hideProcessing();
                    viasLayout.setVisibility(View.VISIBLE);
                    tokenLayout.setVisibility(View.GONE);
                    // The button stays hidden here; the spinner's selection listener shows it.
                    acceptButton.setVisibility(View.GONE);
                    acceptButton.setText(sendTokenLabel);
                }
            }
        });
    }

    /**
     * Receives the login2fa result, or null after an IOException. The processing panel is hidden
     * first for every outcome, and only an rc of 0 opens the next screen.
     */
    void onLoginResponse(Login2fa_response response){
        final Login2fa_response theResponse = response;

        // Fetched on the worker thread; its isLoggedIn flag is read later on the UI thread when
        // the runnable runs.
        final ATRecargaApp app = ATRecargaApp.getInstance();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProcessing();

                if (theResponse == null){
                    Toast.makeText(LoginSendTokenActivity.this, "Error procesando solicitud", Toast.LENGTH_SHORT).show();
                }
                else if (theResponse.rc != 0){
                    Toast.makeText(LoginSendTokenActivity.this, theResponse.msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent thisIntent;
                    // An app already flagged as logged in goes to ChangePassword; otherwise the
                    // app's configured main activity class opens.
                    if (app.isLoggedIn){
                        thisIntent = new Intent(LoginSendTokenActivity.this, ChangePassword.class);
                    }
                    else {
                        thisIntent = new Intent(LoginSendTokenActivity.this, app.mainActivityClass);
                    }

                    LoginSendTokenActivity.this.startActivity(thisIntent);
                }
            }
        });
    }

    void showProcessing(String message){
        processingLayout.setVisibility(View.VISIBLE);
        acceptButton.setVisibility(View.GONE);
        processingText.setText(message);
    }

    /**
     * Shows the busy panel, then asks the service on a new thread for the vias available to the
     * stored licence, username and password.
     */
    void loadVias(){
        showProcessing("obteniendo datos...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetVias2fa_request request = new GetVias2fa_request();

                request.licence = ATRecargaApp.getInstance().appId;
                request.username = ATRecargaApp.getInstance().username;
                request.password = ATRecargaApp.getInstance().password;

                try {
                    Auth2faService auth = new Auth2faService();
                    GetVias2fa_response response = auth.getVias2fa(request);
                    onViasResponse(response);
                } catch (IOException e) {
                    onViasResponse(null);
                }
            }
        }).start();
    }

    /**
     * Requests a token over the selected via. selectedVia is read on the worker thread as the
     * request is built, so it reflects the spinner's choice at that moment.
     */
    void sendToken(){
        showProcessing("procesando...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Auth2faService auth = new Auth2faService();
                SendToken2fa_request request = new SendToken2fa_request();

                request.licence = ATRecargaApp.getInstance().appId;
                request.username = ATRecargaApp.getInstance().username;
                request.password = ATRecargaApp.getInstance().password;
                request.via = selectedVia;

                try {
                    SendToken2fa_response response = auth.sendToken2fa(request);
                    onSendTokenResponse(response);
                } catch (IOException e) {
                    onSendTokenResponse(null);
                }
            }
        }).start();
    }

    /**
     * The token text is read on the UI thread before the worker starts, because Android views are
     * meant to be accessed only from the UI thread.
     */
    void validateToken(){
        final String theToken = ((EditText) findViewById(R.id.Token)).getText().toString();

        showProcessing("procesando...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Auth2faService auth = new Auth2faService();
                Login2fa_request request = new Login2fa_request();

                request.licence = ATRecargaApp.getInstance().appId;
                request.username = ATRecargaApp.getInstance().username;
                request.password = ATRecargaApp.getInstance().password;
                request.token2fa = theToken;

                try {
                    Login2fa_response response = auth.login2fa(request);
                    // On success the worker waits in LoginActivity.loadCatalogs before
                    // reporting, so the next screen opens only after that call returns.
                    if (response.rc == 0){
                        LoginActivity.loadCatalogs();
                    }
                    onLoginResponse(response);
                } catch (IOException e) {
                    onLoginResponse(null);
                }
            }
        }).start();

    }
}
