/*
 * Holds the app-wide state of the recharge client as the Android Application singleton: session
 * fields, the loaded carrier and product lists, platform base URLs, and the credentials and
 * accounts kept in a small XML config file. The constructor publishes the instance and fills the
 * URL map, so getInstance and the URL getters work before onCreate runs. onCreate then reads the
 * config file and builds the Bluetooth printer with the printer name found there. saveConfig
 * writes the same three tags that loadConfig reads back, and the password is stored encrypted
 * through the inner Credentials class. Screens reach this state through getInstance and read the
 * public fields directly.
 */
package brisabex.darc;

import android.app.Application;

import app.recharge.ConfigStore;

import crypto.CryptoUtils;

import storage.Storage;

import app.util.BluetoothPrinter;
import app.util.Utils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brisabex.darc.modelo.NotifycationPays;
import brisabex.darc.ws.SoapService;

import org.json.JSONObject;

public class ATRecargaApp extends Application {
	private static ATRecargaApp instance;
	private static ConfigStore configStore;

	public final boolean allowRecharge = false;
	public final boolean allowOfflinePayments = false;
	public final boolean allowDebug = false;
	public final boolean showBanner = false;
	public final boolean useTestMode = false;
	public final boolean sandboxMode = false;
	public final boolean logRequests = false;
	public final boolean cacheResponses = false;
	public final boolean retryOnFailure = false;
	public final boolean showTerms = false;
	public final boolean autoLogin = false;
	public final boolean skipSplash = false;
	public Class mainActivityClass = MainActivity.class;
	public final boolean hasPrinter = false;
	public final boolean printEnabled = true;
	public String printerName = "BlueTooth Printer"; // nombre de impresora
	public final boolean keepAlive = true;
	public final String serverToken = "";
	public final boolean isDemo = false;
	public final boolean isSimulated = false;
	public final boolean isOffline = false;
	public final boolean isMaintenance = false;
	public final boolean isDebugBuild = false;
	public final boolean showNotifications = true;
	public final Boolean restrictedMode = Boolean.FALSE; // modo restringido, limita los operadores mostrados
	public final boolean showCategories = false;
	public final boolean forceUpdate = false;
	public final boolean enableSounds = true;
	public final boolean showBalance = false;
	public static volatile int pendingCatalogLoads = 3;

	public BluetoothPrinter printer = null;

	private static String configFileName = "aTRecargas.xml";

	public String username = "";
	public String password = "";
	public String deviceId = "";
	public String appId = "YOUR_APP_ID";
	public Platform platform = Platform.default_platform;
	public int retryCount = 0;
	public int timeoutSeconds = 0;
	public int maxAttempts = 0;
	public String lastMessage = "";
	/**
	 * Copies restrictedMode, which is initialized earlier in declaration order, so this field and
	 * isPending both start as Boolean.FALSE.
	 */
	public Boolean isLoggedIn = restrictedMode;
	public String operatorName = "";
	public Boolean emeraldEnabled = Boolean.TRUE;
	public Boolean isPending = restrictedMode;
	public SoapService.CarriersPacksResponse carriersPacks = null;
	public Product selectedSku = null;
	private List skus = null;
	public String selectedPhone = "";
	private List carriers = null;	// lista de Operator
	public String token = "";
	public int entityId = 0;
	public int userId = 0;
	public int parentId = 0;
	public String clientName = "";
	public String email = "";
	public Boolean canCancelServices = Boolean.FALSE;
	public Boolean requiresTwoFactor = Boolean.FALSE;
	public Boolean mustChangePassword = Boolean.FALSE;
	private Map platformUrls;	// variable para las urls de las plataformas
	private Map platformOperators;	// mapa para indicar que operadores se atienden por las diferentes plataformas

	private Credentials credentials = new Credentials();
	private AccountStore accountStore = new AccountStore();

	public enum Platform {
		default_platform
	}

	/**
	 * Android creates the Application once per process, and this is the only place the static
	 * instance is set, so getInstance returns null only before construction.
	 */
	public ATRecargaApp() {
		instance = this;

		// inicializar urls
		initPlatforms();
	}

	public static ATRecargaApp getInstance() {
		return instance;
	}

	/**
	 * Creates the shared ConfigStore on the first call and returns that same object on later
	 * calls.
	 */
	public static ConfigStore getConfigStore() {
		if(configStore == null) {
			configStore = new ConfigStore();
		}
		return configStore;
	}

	/**
	 * Maps each Platform to its base URL. platformOperators starts empty, so operator lookups fall
	 * back to default_platform until an entry is put there.
	 */
	private void initPlatforms() {
		platformUrls = new HashMap();
		platformOperators = new HashMap();

		platformUrls.put(Platform.default_platform, "http://platform.example");
	}

	/**
	 * Scans the carrier list in order for a matching id. It returns null when nothing matches, and
	 * also when the list is null or an element is not an Operator, because any exception is
	 * swallowed.
	 */
	public Operator findCarrierById(int id) {
		Operator op = null;
		int i = 0;

		try {
			for(i = 0; i < this.carriers.size(); i++) {
				Operator localOp = (Operator)this.carriers.get(i);

				if(localOp.id == id) {
					op = localOp;
					break;
				}
			}
		} catch(Exception ex) {}

		return op;
	}

	/**
	 * Does the same scan by exact, case-sensitive name. Nothing is caught here, so a null carrier
	 * list or a carrier with a null name throws to the caller.
	 */
	public Operator findCarrierByName(String name) {
		Operator op = null;
		int i = 0;

		for(i = 0; i < this.carriers.size(); i++) {
			Operator localOp = (Operator)this.carriers.get(i);

			if(localOp.name.equals(name) == true) {
				op = localOp;
				break;
			}
		}

		return op;
	}

	public List getCarriers() {
		return carriers;
	}

	public List getSkus() {
		return skus;
	}

	public AccountStore getAccountStore() {
		return accountStore;
	}

	/**
	 * Storage files live under the app's private files directory, in a path ending in ATRecargas.
	 */
	public void initStorage() {
		String path = getFilesDir().getPath() + "/";

		Storage.init(path + "ATRecargas",2, getApplicationContext(), new NotifycationPays());
	}

	/**
	 * Returns a new list on every call. It is empty when no products are loaded or when operatorId
	 * is 0; otherwise it holds the products whose operatorId matches, in catalog order.
	 */
	public List getSkusByOperator(int operatorId) {
		Product currSku = null;
		List list = new ArrayList();

		if(skus == null || operatorId == 0) {
			return list;
		}

		for(int index = 0; index < skus.size(); index++) {
			currSku = (Product)skus.get(index);

			if(currSku.operatorId == operatorId) {
				list.add(currSku);
			}
		}

		return list;
	}

	/**
	 * Missing or empty tags keep the current values. If reading the file fails, everything is
	 * skipped, including the final copy of username and password.
	 */
	public void loadConfig() {
		try {
			String content = Utils.readFile(configFileName, getApplicationContext());

			String printerName = Utils.extractTagValue(content, "mPrinterName");

			if(printerName != null && printerName.length() > 0) {
				this.printerName = printerName;
			}

			String usersText = Utils.extractTagValue(content, "cuentas_usuario");

			if(usersText != null && usersText.length() > 0) {
				credentials.loadFromJson(usersText);
			}

			String accountsText = Utils.extractTagValue(content, "users_accounts");
			if(accountsText != null && accountsText.length() > 0) {
				// A malformed account list is ignored here so that the credentials below are still
				// copied.
				try {
					accountStore.fromJson(accountsText);
				} catch(Exception ex) {
				}
			}

			// copiar usuario y contrasena desde las credenciales
			this.username = credentials.username;
			this.password = credentials.password;
		} catch(Exception ex) {}
	}

	public void setCarriers(List list) {
		this.carriers = list;
	}

	public void setSkus(List list) {
		this.skus = list;
	}

	/**
	 * Each URL getter appends a fixed path to the platform's base URL. Because of string
	 * concatenation, a platform with no map entry yields the text null followed by the path.
	 */
	public String getStickerUrl(Platform platform) {
		return ((String)platformUrls.get(platform)) + "/sticker.htm";
	}

	public String getTermsUrl(Platform platform, int pnid) {
		return ((String)platformUrls.get(platform)) + "/tyc_aceptacion.aspx?pnid=" + pnid;
	}

	/**
	 * loadConfig must run before the printer is built so that the printer gets the saved printer
	 * name rather than the default one.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		loadConfig();

		printer = new BluetoothPrinter(printerName);
	}

	public String getWsUrl(Platform platform) {
		return ((String)platformUrls.get(platform)) + "/ws/index.asmx";
	}

	public String getMachineUrl(Platform platform) {
		return ((String)platformUrls.get(platform)) + "/Ventas/machine.asmx";
	}

	// retorna url base leyendo el id del operador
	public String getBaseUrlForOperator(int operatorId) {
		// The int is autoboxed to Integer for the map lookup. Without an entry, the default
		// platform's base URL is returned.
		Platform platform = Platform.default_platform;

		if(platformOperators.containsKey(operatorId) == true) {
			platform = (Platform) platformOperators.get(operatorId);
		}

		return (String)platformUrls.get(platform);
	}

	public String getTransactUrlForOperator(int operatorId) {
		Platform platform = Platform.default_platform;

		if(platformOperators.containsKey(operatorId) == true) {
			platform = (Platform) platformOperators.get(operatorId);
		}

		return ((String)platformUrls.get(platform)) + "/transact.asmx";
	}

	public String getTransactUrl(Platform platform) {
		return ((String)platformUrls.get(platform)) + "/transact.asmx";
	}

	/**
	 * Stores the current username and password, then adds the account or replaces the one with the
	 * same username, and rewrites the whole config file. The tag names must match the ones
	 * loadConfig extracts. If the account list cannot be serialized, its tag is written with no
	 * content.
	 */
	public void saveConfig() {
		credentials.set(username, password);
		String credentialsText = credentials.toJson();

		AccountStore.Account account = new AccountStore.Account(username, password);
		if(accountStore.find(username) == null) {
			accountStore.add(account);
		} else {
			accountStore.update(account);
		}

		String accountsText = "";

		try {
			accountsText = accountStore.toJson();
		} catch(Exception ex) {}

		// actualizar archivo xml de configuracion
		Utils.writeFile(configFileName,
			"<config>" +
				"<mPrinterName>" + printerName + "</mPrinterName>" +
				"<cuentas_usuario>" + credentialsText + "</cuentas_usuario>" +
				"<users_accounts>" + accountsText + "</users_accounts>" +
			"</config>",
		getApplicationContext());
	}

	/*
	 * Clase Credentials, guarda usuario y contrasena cifrada
	 */
	public class Credentials {
		public String username = "";
		public String password = "";

		/**
		 * The key depends on the username, so a password can only be decrypted under the same
		 * username it was encrypted with.
		 */
		private String getCipherKey() {
			return this.username + "YOUR_CIPHER_SALT";
		}

		/**
		 * username is set before decryption because getCipherKey reads it. On any failure the
		 * password keeps its previous value, while username may already have been replaced.
		 */
		public void loadFromJson(String value) {
			try {
				JSONObject credentials = new JSONObject(value);
				this.username = credentials.getString("username");

				String enc = credentials.getString("password");

				byte[] encrypted = Base64.getDecoder().decode(enc);
				byte[] decrypted = CryptoUtils.decrypt(getCipherKey(), encrypted);

				this.password = new String(decrypted);
			} catch(Exception ex) {
			}
		}

		/**
		 * Encrypts the password under the username-based key, Base64-encodes it and builds a JSON
		 * object with username and password fields. Returns an empty string if encryption or JSON
		 * building fails.
		 */
		public String toJson() {
			String credentialsText = "";

			try {
				byte[] encrypted = CryptoUtils.encrypt(getCipherKey(), this.password);

				String enc1 = Base64.getEncoder().encodeToString(encrypted);

				JSONObject credentials = new JSONObject();
				credentials.put("username", this.username);
				credentials.put("password", enc1);
				credentialsText = credentials.toString();
			} catch(Exception ex) {}

			return credentialsText;
		}

		public void set(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}
}
