/*
 * Signs a user in. The screen's account and password go into the shared application object, and a
 * SOAP web service checks them on a worker thread. Results come back through a main-thread Handler
 * keyed by code 1 (accepted), 0 (rejected) or 2 (licence-binding reply). After acceptance the
 * activity either opens the token screen when two-factor is required, or waits up to about ten
 * seconds for three catalog loads and then starts the app's main activity. Saved accounts fill an
 * autocomplete list that logs in on selection, and the options menu binds this device's licence to
 * a user or picks a paired Bluetooth printer.
 */
package brisabex.darc;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.util.BackgroundTask;
import app.util.BluetoothPrinter;
import app.util.ServiceHolder;
import app.util.Utils;
import support.CredentialStore;
import support.DeviceEntry;
import support.DeviceListDialog;
import brisabex.darc.ws.SoapService;
import brisabex.saldopag0.R;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

//Autenticar usuario
public class LoginActivity extends AppCompatActivity  {
	/**
	 * Stays null until saveCredentials creates it on demand or loginWithSavedCredentials replaces
	 * it with a fresh store.
	 */
	CredentialStore credentials;
    /**
     * Assigned in onCreate on the UI thread's looper. LoginTask and BindLicenceTask post to it
     * from worker threads, so neither may start before onCreate has run.
     */
    Handler handler = null;
    
    /**
     * Called from the handler only after a successful login with the save box checked. It saves
     * the application config, then copies the application's current username and password into the
     * credential store.
     */
    private void saveCredentials() {
    	ATRecargaApp app = ATRecargaApp.getInstance();
    	app.saveConfig();
    	// Solo se crea al seleccionar una cuenta guardada
    	if (credentials == null) {
    		credentials = new CredentialStore(this);
    	}
    	credentials.setUsername(app.username);
    	credentials.setPassword(app.password);
    }
    
    /**
     * Undoes showProgress so the user can try again; INVISIBLE keeps the spinner's space in the
     * layout.
     */
    private void hideProgress(){
    	ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
        pb.setVisibility(ProgressBar.INVISIBLE);
        findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
    }
    
    /**
     * Fills the autocomplete field with the usernames of stored accounts. Threshold 1 shows
     * suggestions after one typed character, and a tap on the field opens the whole list.
     */
    private void setupAccountAutoComplete() {
    	
    	final ATRecargaApp app = ATRecargaApp.getInstance();
    	
    	List<String> list = new ArrayList<String>();
        for (AccountStore.Account account: app.getAccountStore().accounts) {
     	   list.add(account.username);
        }

        final AutoCompleteTextView auto = (AutoCompleteTextView) findViewById(R.id.accountACText);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, list);
        auto.setThreshold(1);
        auto.setAdapter(adapter);
        
        // Looks the chosen username up again in the account store; a null result (no match) leaves
        // the form unchanged.
        auto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView parent, View v, int position, long id){
            String key = parent.getAdapter().getItem(position).toString();
       	 	AccountStore.Account account = app.getAccountStore().find(key);
       	 	if (account != null) {
       	 		app.username = account.username; 
       	 		app.password = account.password; 
       	 		EditText usuarioEdit = (EditText) findViewById(R.id.accountEditText);
       	 		EditText claveDeAccesoEdit = (EditText) findViewById(R.id.claveDeAcceso);
       	 		usuarioEdit.setText(account.username);
       	 		claveDeAccesoEdit.setText(account.password);
       	 		// This reloads username and password from the CredentialStore, replacing the pair
       	 		// set just above. The login only proceeds if the stored pair is non-empty.
       	 		loginWithSavedCredentials();
       	 	}
         }
        });
        
        auto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 auto.showDropDown();
			}
        });
        
    }
    
    //Espera a que se obtengan los catalogos
    public static Boolean loadCatalogs() {
    	// Blocks the calling thread for up to ten seconds, so it must run off the UI thread, as
    	// loadCatalogsAndContinue does. It sets the shared counter, starts three loads, then polls
    	// every 100 ms. It returns TRUE once the counter is no longer positive, and FALSE on
    	// timeout or on interruption.
    	Boolean rv = Boolean.TRUE;
    	
        try {
            LocalDateTime until = LocalDateTime.now().plusSeconds(10);
            // The 3 matches the three loads started below.
            ATRecargaApp.pendingCatalogLoads = 3;
            //Cargar productos de recargas
            Product.loadProducts();
            //Cargar operadores de celular
            Operator.loadOperators();
            //Cargar proveedores de servicios wireless con paquetes de datos
            SoapService.refreshCarriersPacksInBackground();
            
            // Worked case: if the counter reaches 0 after 2.3 s, the loop exits after about 24
            // polls with TRUE. If it is still 1 when 10 s have passed, the next poll breaks with
            // FALSE.
            while (true) {
                if (ATRecargaApp.pendingCatalogLoads > 0) {
                    Thread.sleep(100);
                    Boolean timeout = LocalDateTime.now().compareTo(until) > 0;
                    if (!timeout) {
                        continue;
                    }
                    rv = Boolean.FALSE;
                    break;
                }
                break;
            }
            
        } catch ( InterruptedException ex) {
            rv = Boolean.FALSE;
        }
        
        return rv;
    }
    
    /**
     * Builds a new CredentialStore and loads its stored pair into the application. If both values
     * are non-empty, it fills the form and calls OnClickLogin as if the button had been pressed;
     * otherwise nothing visible happens.
     */
    private void loginWithSavedCredentials() {
    	ATRecargaApp app = ATRecargaApp.getInstance();
        credentials = new CredentialStore(this);
    	app.username = credentials.getUsername();
    	app.password = credentials.getPassword();
    	
    	if ((app.username.length() == 0) || (app.password.length() == 0)) {
    	}
    	
    	if ((app.username.length() > 0) && (app.password.length() > 0)) {
    		EditText usuarioEdit = (EditText) this.findViewById(R.id.accountEditText);
   	 		EditText claveDeAccesoEdit = (EditText) this.findViewById(R.id.claveDeAcceso);
    		
   	 		usuarioEdit.setText(app.username);
   	 		claveDeAccesoEdit.setText(app.password);
   	 		
    		OnClickLogin(findViewById(R.id.loginButton));
    	}
    }

    /**
     * Builds a vertical form with three fields: admin user, admin password and the user to
     * control. Accept shows the spinner and starts BindLicenceTask with the values in that order,
     * matching params[0..2] there. Cancel does nothing.
     */
    private void showBindLicenceDialog() {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	Context context = this;
		final LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(layoutParameters);
        linearLayout.setGravity(Gravity.CLIP_VERTICAL);
        linearLayout.setPadding(2, 2, 2, 2);

		TextView tv1 = new TextView(this);
        tv1.setText("Cuenta de usuario tipo admin");
        TextView tv3 = new TextView(this);
        tv3.setText("Clave de acceso de admin");
        TextView tv5 = new TextView(this);
        tv5.setText("Usuario a controlar");

        final EditText adminUserEdit = new EditText(this);
        adminUserEdit.setTextSize(20);
        adminUserEdit.setHint("cuenta admin");
        
        final EditText adminPassEdit = new EditText(this);
        adminPassEdit.setTextSize(20);
        // The password variation masks the admin password as it is typed.
        adminPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); 
        adminPassEdit.setHint("password de cuenta admin");
        
        final EditText adminUserToControlEdit = new EditText(this);
        adminUserToControlEdit.setTextSize(20);
        adminUserToControlEdit.setHint("cuenta de usuario");
        
        linearLayout.addView(tv1);
        linearLayout.addView(adminUserEdit);

        linearLayout.addView(tv3);
        linearLayout.addView(adminPassEdit);

        linearLayout.addView(tv5);
        linearLayout.addView(adminUserToControlEdit);
        
        builder.setView(linearLayout);
    	
		builder.setTitle("Asociar cell a cuenta usuario");
        builder.setMessage("Ingrese datos")
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	
                    	LoginActivity.this.showProgress();
                    	new BindLicenceTask().executeOnThreadPool(adminUserEdit.getText().toString(), adminPassEdit.getText().toString(), adminUserToControlEdit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel button click.
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert).show();
    }
    
    /**
     * GONE removes the login button, so it can't be tapped again while a request is running.
     */
    private void showProgress() {
    	ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
    	pb.setVisibility(View.VISIBLE);
    	findViewById(R.id.loginButton).setVisibility(View.GONE);
    }
    
    /**
     * Reads the username from the autocomplete field when the plain account field is hidden
     * (onCreate hides it), otherwise from the plain field. It stores both values in the
     * application, shows progress, closes the keyboard and starts LoginTask on a new thread. The
     * outcome arrives later as handler message 1 or 0.
     */
    public void OnClickLogin(View view) {
        EditText accountEdit = (EditText) findViewById(R.id.accountEditText);
        EditText passwordEdit = (EditText) findViewById(R.id.claveDeAcceso);
        if (accountEdit.getVisibility() == LinearLayout.GONE) {
        	((ATRecargaApp)getApplication()).username = ((AutoCompleteTextView) findViewById(R.id.accountACText)).getText().toString();
        }
        else {
        	((ATRecargaApp)getApplication()).username = accountEdit.getText().toString();
        }
        ((ATRecargaApp)getApplication()).password = passwordEdit.getText().toString();
        
        showProgress();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

        try {
            new Thread(new LoginTask(this)).start();
        } catch (Exception ex) {
        }
    }

    public void OnClick_recuperarContraseña(View view) {
    	Intent intent = new Intent(this, PassRecoveryActivity.class);
    	startActivity(intent);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Forces the light theme whatever the system setting.
	    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

		// An Intent carrying EXIT=true closes the activity before any layout or handler is
		// created.
		boolean exit = getIntent().getBooleanExtra("EXIT", false);
		
		if (exit) {
			finish();
			return;
		}
		
		setContentView(R.layout.login);
		setTitle(R.string.app_name);
		
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				ATRecargaApp app = ATRecargaApp.getInstance();
				// Code 1 (login accepted): catalog loading starts on its own thread. Credentials
				// are saved right away on the UI thread, without waiting for the catalogs.
				if (inputMessage.what == 1) {
					LoginTask task = (LoginTask) inputMessage.obj;
					
					//Buscar datos de catalogos (productos,operadores,servicios wireless y productos wireless)
					LoginActivity.this.loadCatalogsAndContinue();

					CheckBox checkBox = (CheckBox) findViewById(R.id.guardar_credenciales);
					if (checkBox.isChecked()) {
						saveCredentials();
					}
				}
				else if (inputMessage.what == 0) {
					// Code 0: shows the task's message, which holds the rejection or exception
					// text, and reveals the register link.
					LoginTask task = (LoginTask) inputMessage.obj;
					String message = task.message;
					LoginActivity.this.showLoginError(message);
					
					TextView linkToRegister = (TextView) findViewById(R.id.link_to_register);
					linkToRegister.setVisibility(TextView.VISIBLE);
				}
				else if (inputMessage.what == 2) {
					// Code 2 comes from BindLicenceTask, and its obj is the text to show rather
					// than a task.
					LoginActivity.this.hideProgress();
					String msg = (String) inputMessage.obj;
					Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		// With this field hidden, OnClickLogin takes the username from the autocomplete field.
		findViewById(R.id.accountEditText).setVisibility(EditText.GONE);
		setupAccountAutoComplete();
	}
	
	/**
	 * Runs on a plain Thread. It calls fetchUserData for each platform in enum order and stops at
	 * the first failure, then posts itself so the handler can read message.
	 */
	class LoginTask implements Runnable {

		private boolean success = false;
		public String message = "";
		private LoginActivity activity;
		public LoginTask(LoginActivity activity) {
			this.activity = activity;
		}

		/**
		 * Posts a SOAP 1.1 GetDataSet request with the username, password and licence, and reads
		 * the whole reply as a string. Only replies with the usertype tag at 8 or 1 are accepted;
		 * their fields are then copied into the application. A numeric tag whose value does not
		 * parse throws NumberFormatException, which isn't caught here and reaches run().
		 */
		private boolean fetchUserData(ATRecargaApp.Platform platform) {
			try {
				ATRecargaApp app = ATRecargaApp.getInstance();
				String endpoint = app.getWsUrl(platform);
				
				HttpClient httpService = ServiceHolder.getService();
				HttpPost request = new HttpPost(endpoint);
				request.setHeader("SOAPAction", "http://brisabex.org/GetDataSet");

				// Create Request      
				String d="<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
				         "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"+
				           "<soap:Body>"+			      
				          		"<GetDataSet xmlns=\"http://brisabex.org/\">"+
				          			"<request>"+
				          				"<username>" + Utils.escapeXml(app.username) + "</username>"+
				          				"<password>" + Utils.escapeXml(app.password) + "</password>"+
				          				"<licence>" + Utils.escapeXml(app.appId) + "</licence>"+
				          				"<sql_sentence>fa_users|" + Utils.escapeXml(app.username) + "</sql_sentence>"+
				          				"<srcTable>any</srcTable>"+
				          			"</request>"+      
				          		"</GetDataSet>"+
				          	"</soap:Body>"+      
				          "</soap:Envelope>";
				// UTF-8 body with content type text/xml, the form SOAP 1.1 uses.
				AbstractHttpEntity body = new StringEntity(d, StandardCharsets.UTF_8);
				body.setContentType("text/xml");
				request.setEntity(body);

				String responseXml;

				responseXml = EntityUtils.toString(
				httpService.execute(request).getEntity());

				// This is a plain substring test, so a tag written with spaces or attributes would
				// not count as a match.
				if (responseXml.contains("<usertype>8</usertype>") || responseXml.contains("<usertype>1</usertype>")) {
					//Solo se aceptan tipos de usuario 8 y 1

					app.entityId = Integer.parseInt(Utils.extractTagValue(responseXml, "fk_entities"));
					app.userId = Integer.parseInt(Utils.extractTagValue(responseXml, "id"));
					app.parentId = Integer.parseInt(Utils.extractTagValue(responseXml, "parentid"));
					app.clientName = Utils.extractTagValue(responseXml, "cliente");

					String cancel_mobile_service = Utils.extractTagValue(responseXml, "cansellservices");
					// True when the tag is missing or empty or equals "1"; for example "0" gives
					// false.
					app.canCancelServices = (cancel_mobile_service == null) || (cancel_mobile_service.length() == 0) || (cancel_mobile_service.equals("1"));
					
					try {
						// Unlike an empty or null value, which gives true, any exception from this
						// lookup sets the flag to false.
						String rab = Utils.extractTagValueOrThrow(responseXml, "requiere_a2fa");
						app.requiresTwoFactor = (rab == null) || (rab.length() == 0) || (rab.equals("1"));
					} catch (Exception e) {
						app.requiresTwoFactor = Boolean.FALSE;
					}
					
					String changepsw = Utils.extractTagValue(responseXml, "changepsw");
					// When the tag is absent or empty, mustChangePassword keeps its earlier value.
					// "0" clears it and any other value sets it.
					if ((changepsw != null) && (changepsw.length() > 0)) {
						app.mustChangePassword = !changepsw.equals("0");
					}
					app.email = Utils.extractTagValue(responseXml, "email");
				}
				else {
					message = "Cuenta no válida";
					return false;
				}
				
				// A failure to save the config does not fail the login.
				try {
					ATRecargaApp.getInstance().saveConfig();
				} catch (Exception e) {
				}

				return true;
			}
			catch (ClientProtocolException e) {
				message = "ClientProtocolException:" + e.getMessage(); 		
			} catch (IOException e) {
				message = "IOException:" + e.getMessage(); 		
			}

			return false;
		}
		
		@Override
		public void run() {
			try {
				success = true;
				// Later platforms overwrite the same application fields, so the last platform's
				// values win. With two platforms where the second fails, success is false and
				// message holds the second platform's error.
				for (ATRecargaApp.Platform p: ATRecargaApp.Platform.values()) {
					if (!fetchUserData(p)) {
						success = false;
						break;
					}
				}

			} catch (Exception ex) {
				success = false;
				message = ex.getMessage();
			}
			
			// Sends what=1 on success and 0 otherwise, with the task itself as obj.
			activity.handler.obtainMessage(success? 1: 0, this).sendToTarget();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Opens the dialog that binds this device's licence to a user account.
            case R.id.action_settings:
            	showBindLicenceDialog();
                return true;
            case R.id.printer_ame:
                try {
                	// Both classic and LE Bluetooth must be present. If either is missing, the
                	// same not-supported toast is shown.
                	if (! getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                        Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                	}
                	else if (! getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                	}
                	else {
                    	int PERMISSION_CODE = 1234567;
                    	int result = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                    	// Without BLUETOOTH_CONNECT, this pass only requests the permission and
                    	// shows no device list.
                    	if (result != PackageManager.PERMISSION_GRANTED) {
                    		String[] requiredPermission = new String[]{Manifest.permission.BLUETOOTH_CONNECT};
                    		int RequestCode = PERMISSION_CODE;
                    		ActivityCompat.requestPermissions(this, requiredPermission, RequestCode);
                        }
                    	else {

                    		// Each bonded device becomes an entry indexed by its position in the
                    		// set. With none bonded, a single instruction entry is shown instead.
                    		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                    		ArrayList<DeviceEntry> arr = new ArrayList<DeviceEntry>();
                    		int i = 0;
                    		for (BluetoothDevice device : pairedDevices) {
                    			arr.add(new DeviceEntry(R.drawable.arrow, i, device.getName(), device.getAddress()));
                    			i++;
                    		}
                    		if (arr.size() == 0) {
                    			arr.add(new DeviceEntry(R.drawable.arrow, 0, "Activar bluetooth y sincronizar impresora", "Cierre este menu. Active bluetooth y sincronice impresora, luego intente nuevamente seleccionar"));
                    		}
                        	// On selection, stores the device name, builds a BluetoothPrinter from
                        	// that name, saves the config and closes the dialog. The dialog is
                        	// dismissed even if those steps throw.
                        	DeviceListDialog d = new DeviceListDialog(new DeviceListDialog.DeviceSelectListener() {
                        		public void onDeviceSelected(DeviceEntry device, DeviceListDialog deviceListDialog) {
                        			try {
                                    	ATRecargaApp.getInstance().printerName = device.name;
                                    	ATRecargaApp.getInstance().printer = new BluetoothPrinter(ATRecargaApp.getInstance().printerName);
                                    	ATRecargaApp.getInstance().saveConfig();
                        			} catch (Exception ex) {	
                        			}
                        			deviceListDialog.dismiss();
                        		}
                        	});
                            // The title shows the printer currently set.
                            d.title = "Seleccione impresora. Actual: " + ATRecargaApp.getInstance().printerName;
                            d.populate(arr, this);
                            d.show(getFragmentManager(), "dialog");
                    	}
                	}
                } catch (Exception ex) {
                	Log.d("brisabex.ATRecargas", "Excepcion selecionando Impresora: " + ex.getMessage());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Restores the login button before showing the error briefly.
	 */
	public void showLoginError(String message) {
		LoginActivity.this.hideProgress();
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
	}
	
	/**
	 * Runs on a new thread because loadCatalogs can block for ten seconds, and each UI step is
	 * posted back to the main looper. When two-factor is required, catalog loading is skipped and
	 * the token screen opens. Otherwise success opens mainActivityClass and failure shows a toast.
	 */
	public void loadCatalogsAndContinue() {
		//Buscar datos de catalogos (productos,operadores,servicios wireless y productos wireless)
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {	
        	@Override
	        public void run() {
	        	
	        	if (ATRecargaApp.getInstance().requiresTwoFactor) {
	    			mainHandler.post(new Runnable() {
	    	    		@Override
	    	    		public void run() {
	    	    			hideProgress();
	           	    		Intent intent = new Intent(LoginActivity.this, LoginSendTokenActivity.class);
	        	    		startActivity(intent);
	    	    		}
	    	    	});
	        	}
	        	else if (loadCatalogs()) {
	    			mainHandler.post(new Runnable() {
	    	    		@Override
	    	    		public void run() {
	    	    			hideProgress();
	    	    			Objects.requireNonNull(ATRecargaApp.getInstance());
	    	    			Intent intent = new Intent(LoginActivity.this, ATRecargaApp.getInstance().mainActivityClass);
        	    			startActivity(intent);
	    	    		}
	    	    	});
	    		
	        	}
	        	else {
	        		mainHandler.post(new Runnable() {
	    	    		@Override
	    	    		public void run() {
	    	    			hideProgress();
	    	    			Toast.makeText(getApplicationContext(), "Se tuvieron problemas para obtener los catalogos de productos", Toast.LENGTH_LONG).show();
	    	    		}
	    	    	});
	        	}
	        }
		}).start();
	}
	
	/**
	 * Sends a SOAP 1.2 BindLicenceToUser request for the admin, admin password, target user and
	 * this app's licence to the default platform. It posts the outcome as a what=2 message
	 * carrying the text to show.
	 */
	class BindLicenceTask extends BackgroundTask {
		
		@Override
		protected Object doInBackground(Object[] params) {
			try {
				String admin = (String) params[0];
				String admin_psw = (String) params[1];
				String usuario = (String) params[2];
				
				ATRecargaApp app = ATRecargaApp.getInstance();
				String endpoint = app.getWsUrl(ATRecargaApp.Platform.default_platform);
				
				HttpClient httpService = ServiceHolder.getService();
				HttpPost request = new HttpPost(endpoint);
				
				String d="<?xml version='1.0' encoding='utf-8'?><soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"+
						"<soap12:Body><BindLicenceToUser xmlns='http://brisabex.org/'><admin>"+Utils.escapeXml(admin)+"</admin><adminPsw>"+Utils.escapeXml(admin_psw)+"</adminPsw><usuario>"+Utils.escapeXml(usuario)+"</usuario><licence>"+Utils.escapeXml(app.appId)+"</licence></BindLicenceToUser></soap12:Body></soap12:Envelope>";
				
				AbstractHttpEntity body = new StringEntity(d, StandardCharsets.UTF_8);
        		body.setContentType("text/xml");
        		request.setEntity(body);

        		String responseXml;
        		
				responseXml = EntityUtils.toString(httpService.execute(request).getEntity());
				
				Message resultMsg = LoginActivity.this.handler.obtainMessage();
				resultMsg.what = 2;
				
				String bindLicenceToUserResult = Utils.extractTagValue(responseXml, "BindLicenceToUserResult");
				// Only the exact, case-sensitive value "true" counts as success; any other value
				// shows the admin-data error.
				if (bindLicenceToUserResult.equals("true")) {
					resultMsg.obj = "Se asocio este dispositivo a cuenta de usario " + usuario;
				}
				else {
					resultMsg.obj = "Error: Revise datos de cuenta tipo admin";
				}
				resultMsg.sendToTarget();
				
			} catch (Exception ex) {
				
			}
			return null;
		}
	}
}
