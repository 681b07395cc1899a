/*
 * Shows the terms page for the notification id passed in the pnid extra and lets the user accept
 * it. The accept button appears only while the checkbox is ticked, and pressing it sends the
 * acknowledgement on a worker thread. That thread posts its result to a main-looper Handler, which
 * shows a dialog and, on success, opens the payment notifications list.
 */
package brisabex.darc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import brisabex.saldopag0.R;

public class AceptarTyCCompraActivity extends AppCompatActivity {
	/**
	 * Returning false lets the WebView load followed links itself instead of handing them to
	 * another app.
	 */
	private class TermsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
	}

	Button acceptButton;
	CheckBox termsCheckBox;
	Handler handler;
	ProgressBar progressBar;
	int pnid = 0;

	/**
	 * Only the checkbox click calls this, so before the first click the button's visibility comes
	 * from the layout.
	 */
	private void updateAcceptButton() {
		if(termsCheckBox.isChecked()) {
			acceptButton.setVisibility(View.VISIBLE);
		} else {
			acceptButton.setVisibility(View.GONE);
		}
	}

	private void loadTermsPage() {
		WebView termsWebView = (WebView)findViewById(R.id.webViewTyC);

		termsWebView.setVisibility(View.VISIBLE);

		WebSettings webSettings = termsWebView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);

		termsWebView.setWebViewClient(new TermsWebViewClient());

		ATRecargaApp app = ATRecargaApp.getInstance();

		String url = app.getTermsUrl(ATRecargaApp.Platform.default_platform, pnid);

		termsWebView.loadUrl(url);
	}

	/**
	 * Hides the button while a request runs so it cannot be pressed again, and shows it again when
	 * the result arrives.
	 */
	private void showProgress(Boolean value) {
		if(value == true) {
			acceptButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			acceptButton.setVisibility(View.VISIBLE);
		}
	}

	private void readPnid() {
		Intent i = getIntent();

		// A missing extra gives pnid 0, and that value is still sent both in the terms URL and in
		// the acknowledgement.
		pnid = i.getIntExtra("pnid", 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aceptar_ty_ccompra);

		readPnid();

		loadTermsPage();

		// Bound to the main looper so that showResult touches views on the UI thread. An arg1
		// value of 1 marks an acknowledgement result.
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// an answer that arrives after the screen is gone is dropped, it has no window to show on
				if(msg.arg1 == 1 && !isDestroyed()) {
					SoapClient.AcknowledgeResponse response = (SoapClient.AcknowledgeResponse)msg.obj;

					showResult(response);
				}

				return false;
			}
		});

		progressBar = (ProgressBar)findViewById(R.id.progressBar1);

		termsCheckBox = (CheckBox)findViewById(R.id.aceptaTyC_checkbox);
		termsCheckBox.setChecked(false);
		termsCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateAcceptButton();
			}
		});

		acceptButton = (Button)findViewById(R.id.aceptaTyC_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress(true);

				SoapClient.AcknowledgeResponse response = new SoapClient.AcknowledgeResponse();
				response.message = "test";
				response.returnCode = 0;

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
				SoapClient.AcknowledgeResponse response = null;
				ATRecargaApp app = ATRecargaApp.getInstance();
				SoapClient client = new SoapClient();

				try {
					// Any exception becomes a response with returnCode -1 and a message asking the
					// user to try again, so the handler always receives a response to show.
					response = client.acknowledgeNotification(app.username, app.password, app.appId, pnid);
				} catch(Exception ex) {
					response = new SoapClient.AcknowledgeResponse();
					response.returnCode = -1;
					response.message = "Se presento un problema al procesar la solicitud, por favor intente nuevamente";
				}

				Message msg = handler.obtainMessage();

				msg.arg1 = 1;	// accion
				msg.obj = response;	// AcknowledgeResponse

				handler.sendMessage(msg);
				}});

				thread.start();
			}
		});
	}

	/**
	 * A returnCode of 0 counts as success, and any other value gets the error title. The dialog's
	 * button opens the notifications list only on success and dismisses the dialog in both cases.
	 */
	void showResult(SoapClient.AcknowledgeResponse response) {
		String title = "Terminado con exito";
		if(response.returnCode != 0) {
			title = "Error en solicitud";
		}

		// A null message is shown as the literal text null instead of being passed to the dialog.
		String message = (response.message != null) ? response.message : "null";

		showProgress(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(AceptarTyCCompraActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(response.returnCode == 0) {
					Intent intent = new Intent(getApplicationContext(), QryNotificacionesPagoActivity.class);
					startActivity(intent);
				}

				dialog.dismiss();
			}
		});

		builder.show();
	}
}
