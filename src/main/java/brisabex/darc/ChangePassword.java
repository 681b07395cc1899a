/*
 * Lets the user change either the login password, which is sent to a remote service once per
 * platform, or a sales code kept in a local store. A radio button picks the mode and sets the
 * input type of the three code fields. The accept handler checks the fields and, for the local
 * code, saves it at once. For the password it hides the button, shows a progress bar and starts a
 * worker thread that writes into the shared results field and posts one message to the handler
 * built in onCreate, which restores the form and then either saves the credentials or shows the
 * error.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import app.recharge.ConfigStore;

import brisabex.saldopag0.R;

public class ChangePassword extends Activity {

    /**
     * Sends the session's username, password and app id with the new password and email to the
     * given platform's service. Any
     * exception becomes an error string, and the caller treats it as a failure because it is not
     * "OK".
     */
    private String requestPasswordChange(ATRecargaApp.Platform platform, String oldPassword, String newPassword, String email) {
        try {
            SoapClient apiClient = new SoapClient();
            apiClient.serviceUrl = ATRecargaApp.getInstance().getWsUrl(platform);
            return apiClient.changePassword(
                    ATRecargaApp.getInstance().username,
                    ATRecargaApp.getInstance().password,
                    ATRecargaApp.getInstance().appId,
                    newPassword,
                    email
            );
        } catch (Exception ex) {
            return "Error realizando solicitud";
        }
    }

    /**
     * Checks the current code against the stored pin, then checks the new code and its
     * confirmation, then saves. It ends in a dialog whose button opens the main activity.
     */
    private void changeSalesCode() {
        ConfigStore config = ATRecargaApp.getConfigStore();

        String p = ((EditText)findViewById(R.id.nip)).getText().toString();
        String config_pin = config.getPin();
        if (!p.equals(config_pin)) {
            Toast.makeText(this, "Codigo de venta ingresado es incorrecto", Toast.LENGTH_LONG).show();
            return;
        }
        String p2 = ((EditText)findViewById(R.id.nip_nuevo1)).getText().toString();
        String c2 = ((EditText)findViewById(R.id.nip_nuevo2)).getText().toString();
        // The new code needs at least 4 characters, with no leading or trailing space; only the
        // confirmation is trimmed before the two are compared.
        if (p2.length() < 4|| p2.startsWith(" ") || p2.endsWith(" ")) {
            Toast.makeText(this,
                    "El codigo nuevo debe de al menos 6 caracteres y no debe iniciar o terminar con espacios", Toast.LENGTH_LONG).show();
            return;
        }
        if (!p2.equals(c2.trim())) {
            Toast.makeText(this, "La confirmacion del codigo de venta no es igual", Toast.LENGTH_LONG).show();
            return;
        }
        // Saving and reloading before reading the pin back shows whether the new code was really
        // persisted, not just set in memory.
        config.setPin(p2);
        config.save();
        config.load();

        if (config.getPin().equals(p2)) {
            final Activity activity = this;

            new AlertDialog.Builder(this)
                    .setTitle("Codigo de venta")
                    .setMessage("El codigo de venta ha sido actualizado con exito")
                    .setPositiveButton(R.string.aceptar,
                            (dialog, which) -> {
                                Intent intent = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);
                                startActivity(intent);
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            // Puts the previous code back into the in-memory config only; it is not saved again.
            config.setPin(p);
            final Activity activity = this;
            new AlertDialog.Builder(this)
                    .setTitle("Codigo de venta")
                    .setMessage("El Codigo de venta NO fue actualizado")
                    .setPositiveButton(R.string.aceptar,
                            (dialog, which) -> {
                                Intent intent = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);
                                startActivity(intent);
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    public void OnClickAceptar(View target) {

        try {
            // If the mode selector is visible and the local-code radio button is checked, the
            // sales code path runs instead. An exception here, such as a missing view, is ignored
            // and leads to the password path.
            View rb = findViewById(R.id.select_rb);
            if (rb.getVisibility() == View.VISIBLE) {
                if( ((RadioButton)findViewById(R.id.rb_niplocal)).isChecked()) {
                    changeSalesCode();
                    return;
                }
            }
        } catch (Exception ignore) {}

        String p = ((EditText)findViewById(R.id.nip)).getText().toString();

        // The current password must match the one held by the running app session, not one fetched
        // from the server.
        if (!p.equals(ATRecargaApp.getInstance().password)){
            Toast.makeText(this, "Clave actual no es la misma con que se entro", Toast.LENGTH_LONG).show();
            return;
        }

        String p2 = ((EditText)findViewById(R.id.nip_nuevo1)).getText().toString();
        String c2 = ((EditText)findViewById(R.id.nip_nuevo2)).getText().toString();
        // For example, "abc123" passes, while "abc12" or " abc123" is rejected before any network
        // call.
        if (p2.length() < 6 || p2.startsWith(" ") || p2.endsWith(" ")){
            Toast.makeText(this,
                    "La clave nueva debe de al menos 6 caracteres y no debe iniciar o terminar con espacios", Toast.LENGTH_LONG).show();
            return;
        }

        if (!p2.equals(c2.trim())){
            Toast.makeText(this, "La confirmacion de la clave nueva, no es igual", Toast.LENGTH_LONG).show();
            return;
        }

        EditText mail = (EditText)findViewById(R.id.email);
        final String oldPassword = p;
        final String newPassword = p2;
        final String nombre = mail.getText().toString();

        // we'll disable the form
        Button changeBtn = (Button)findViewById(R.id.AceptarCambioPassBtn);
        // Hiding the button stops a second submit while the worker runs; the handler shows it
        // again when the result arrives.
        changeBtn.setVisibility(View.GONE);
        ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar1);
        progress.setVisibility(View.VISIBLE);

        Thread th1 = new Thread(new Runnable() {

            @Override
            public void run() {

                // The message starts as a success: what = 1 is the only code the handler handles,
                // and arg1 = 0 means every platform succeeded.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.arg1 = 0;
                msg.obj = "";

                // Shared with the UI thread, which reads it in the failure dialog after the
                // message arrives.
                results = "";

                // lets do it one by one
                ATRecargaApp.Platform plataformas[] = ATRecargaApp.Platform.values();

                // Platforms are tried in enum order, and the first one that fails stops the loop.
                // Platforms before it stay changed, and their names remain in results.
                for (ATRecargaApp.Platform platform : plataformas) {

                    String error = requestPasswordChange(platform, oldPassword, newPassword, nombre);

                    if (!error.equals("OK")) {
                        // report the error and stop
                        results += "\n" + error;
                        msg.obj = results;
                        msg.arg1 = 1;
                        break;
                    }

                    // After each success the session is marked logged out, because the stored
                    // password no longer matches the server's.
                    ATRecargaApp.getInstance().isLoggedIn = Boolean.FALSE;

                    // we'll mask the email
                    if (isValidEmail(nombre)) {
                        ATRecargaApp.getInstance().operatorName = nombre.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*");
                    }

                    results += "\n" + platform.toString();
                    msg.obj = results;
                }

                // Exactly one message is sent, after the loop ends or breaks, so the handler sees
                // the final arg1 and results.
                handler.sendMessage(msg);
            }

        });
        th1.start();
    }

    /**
     * Login mode uses masked text fields. Any other button switches the three fields to numeric
     * entry, still masked by the password transformation.
     */
    public void OnClickRB(View target){
        RadioButton btn = (RadioButton) target;
        if (btn.getId() == R.id.rb_login) {
            TextView view = (TextView) findViewById(R.id.nip);
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            view = (TextView) findViewById(R.id.nip_nuevo1);
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            view = (TextView) findViewById(R.id.nip_nuevo2);
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            EditText view = (EditText) findViewById(R.id.nip);
            view.setInputType(InputType.TYPE_CLASS_NUMBER);
            view.setTransformationMethod(PasswordTransformationMethod.getInstance());

            view = (EditText) findViewById(R.id.nip_nuevo1);
            view.setInputType(InputType.TYPE_CLASS_NUMBER);
            view.setTransformationMethod(PasswordTransformationMethod.getInstance());

            view = (EditText) findViewById(R.id.nip_nuevo2);
            view.setInputType(InputType.TYPE_CLASS_NUMBER);
            view.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public String results = "";
    public Handler handler;

    /**
     * Returns false for null; otherwise the whole value must match Android's email address
     * pattern.
     */
    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Forces light mode for the whole app, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        EditText editText = (EditText) findViewById(R.id.email);
        // The hint shows the operator name, which may hold the masked email set after an earlier
        // successful change.
        editText.setHint(ATRecargaApp.getInstance().operatorName);


        final Activity activity = this;
        // Created here on the main thread, so its callback runs on the UI thread and can touch
        // views and dialogs posted from the worker.
        handler = new Handler(msg -> {
            if (msg.what == 1) {

                try {

                    final ATRecargaApp parent = ATRecargaApp.getInstance();

                    ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar1);
                    progress.setVisibility(View.GONE);
                    findViewById(R.id.AceptarCambioPassBtn).setVisibility(View.VISIBLE);

                    if (msg.arg1 == 0) {

                        // Reads the new password again from the field rather than from the
                        // message. Saving it keeps the stored credentials in step with the server.
                        String t = ((EditText) findViewById(R.id.nip_nuevo1)).getText().toString();
                        parent.password = t;
                        parent.saveConfig();

                        new AlertDialog.Builder(this)
                                .setTitle("Clave actualizada")
                                .setMessage("La clave fue actualizada con exito")
                                .setPositiveButton(R.string.aceptar,
                                        (dialog, which) -> {
                                            Intent intent = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);
                                            startActivity(intent);
                                        })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(msg.obj.toString())
                                .setMessage("Plataformas actualizadas:\n" + results)
                                .setPositiveButton(R.string.aceptar,
                                        (dialog, which) -> {
                                            // nothing else we'll wait for user to click again
                                        })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        Toast.makeText(this, "ERROR actualizando clave", Toast.LENGTH_LONG).show();
                        if (msg.arg1 == 0) {
                            Intent intent = new Intent(activity, ATRecargaApp.getInstance().mainActivityClass);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (Exception ignore) {}
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
