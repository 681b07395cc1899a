/*
 * Password reset screen where the user enters an account and an email. OnClickLogin checks both
 * and asks for confirmation, and a confirmed request runs PasswordRecoveryTask, which calls
 * resetPassword on a SoapClient. The task shows the progress bar before it starts.
 * onPostExecute shows any non-null result in a toast, restores the button and closes the screen. The
 * check and the task both read the same two EditText fields, so the trimmed text written back in
 * OnClickLogin is what gets sent.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import app.util.BackgroundTask;

import brisabex.saldopag0.R;

public class PassRecoveryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_recovery);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        accountEditText = (EditText)findViewById(R.id.accountEditText);
        emailEditText = (EditText)findViewById(R.id.emailET);

        // When an operator name is set app-wide, it replaces the email field's hint.
        if (ATRecargaApp.getInstance().operatorName.length() > 0)
        {
            emailEditText.setHint(ATRecargaApp.getInstance().operatorName);
        }
	}

	EditText emailEditText;
    EditText accountEditText;

    public void OnClickLogin(View view) {
        // Trimmed text is written back into the fields so the task, which reads them again, sends
        // the same values that passed the check.
        accountEditText.setText(accountEditText.getText().toString().trim());
        emailEditText.setText(emailEditText.getText().toString().trim());

        String account = accountEditText.getText().toString();
        String email = emailEditText.getText().toString();

        if (account.length() <= 0 || email.length() <= 5 || email.indexOf('.') <= 0 ||
                email.indexOf('@') <= 0)
        {
            Toast.makeText(PassRecoveryActivity.this, "Usuario o correo incorrectos", Toast.LENGTH_LONG).show();
        }
        else
        {
            new AlertDialog.Builder(PassRecoveryActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Confirmar")
                    .setMessage("Se restablecera la contraseña y se enviara la nueva\r\nConfirmar la operacion?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new PasswordRecoveryTask().executeOnThreadPool();
                        }})
                    .setNegativeButton("No", null).show();
        }
    }

    /**
     * The progress bar and gotoRecargaImageButton swap visibility, so the button is hidden while a
     * request runs.
     */
    void setProgressVisible(Boolean vis) {
        View progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        if (vis) {
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.gotoRecargaImageButton).setVisibility(View.GONE);
        }
        else {
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.gotoRecargaImageButton).setVisibility(View.VISIBLE);
        }
    }

    class PasswordRecoveryTask extends BackgroundTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressVisible(Boolean.TRUE);
        }

        @Override
        protected Object doInBackground(Object... param) {
            Object ret = null;
            String email;
            String account;
            try {
                account = accountEditText.getText().toString();
                email = emailEditText.getText().toString();
                SoapClient brisabexSoapClient = new SoapClient();
                ret = brisabexSoapClient.resetPassword(account, email);
            } catch (Exception ex) {
                ret = "Error realizando solicitud";
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null)
                Toast.makeText(PassRecoveryActivity.this, result.toString(), Toast.LENGTH_LONG).show();
            setProgressVisible(Boolean.FALSE);
            // The screen closes whether or not a message was shown.
            PassRecoveryActivity.this.finish();
        }
	}
}
