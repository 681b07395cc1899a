/*
 * First-recharge screen. OnClickRecargar accepts an account number only if it is exactly 10
 * characters and parses as a long, then swaps the button for a progress bar and runs
 * FirstRechargeTask. The task sends the number through SoapClient.sendRecharge and takes the
 * RecargaResult tag value as its result, or the exception message on failure. onPostExecute restores
 * the button and shows that text in an alert.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.recharge.SoapClient;
import app.util.BackgroundTask;
import app.util.Utils;

import brisabex.saldopag0.R;

public class PrimeraRecargaActivity extends Activity {

	private void setLoading(Boolean progressVisible) {
        if (progressVisible)
        {
            findViewById(R.id.gotoRecargaImageButton).setVisibility(View.GONE);
            findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.progressBar1).setVisibility(View.GONE);
            findViewById(R.id.gotoRecargaImageButton).setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_primera_recarga);
	}

    public void OnClickRecargar(View view) {
        EditText accountEditText = (EditText) this.findViewById(R.id.accountEditText);

        // Input that fails either check returns silently with no message. Examples are 9 digits,
        // or 10 characters containing a letter, which makes parseLong throw before loading starts.
        if (accountEditText.getText().toString().length() != 10)
            return;

        try {
            Long.parseLong(accountEditText.getText().toString());
            setLoading(Boolean.TRUE);
            new FirstRechargeTask().executeOnThreadPool();
        } catch (Exception e) {
        }
    }

    class FirstRechargeTask extends BackgroundTask {

        @Override
        protected Object doInBackground(Object... param) {
            String res;
            try {
                EditText accountEditText = (EditText) PrimeraRecargaActivity.this.findViewById(R.id.accountEditText);

                SoapClient brisabexSoapClient = new SoapClient();
                res = Utils.extractTagValue(brisabexSoapClient.sendRecharge(accountEditText.getText().toString()), "RecargaResult");

                // A result beginning with &# loses its first 6 characters, the length of the
                // &#186; prefix, before it is shown.
                if (res.startsWith("&#"))
                    res = res.substring("&#186;".length());

            } catch (Exception ex) {
                // On failure the exception message becomes the alert text.
                res = ex.getMessage();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // an answer that arrives after the screen is gone has no window to show on
            if (isDestroyed()) return;
            setLoading(Boolean.FALSE);
            int alertTitle = android.R.string.ok;

            new AlertDialog.Builder(PrimeraRecargaActivity.this)
                    .setTitle("Mensaje")
                    .setMessage((String)result)
                    .setPositiveButton(alertTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

    }
}
