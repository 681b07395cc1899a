/*
 * The last account used to log in, kept in the app's preferences with the password encrypted.
 */
package support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Base64;

import crypto.CryptoUtils;

public class CredentialStore {
    /**
     * Text from which CryptoUtils derives the AES key for the stored password.
     */
    private static final String KEY = "credential_store";
    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUsername() {
        // Returns an empty string when no username has been saved.
        return prefs.getString("username", "");
    }

    public void setUsername(String username) {
        prefs.edit().putString("username", username).apply();
    }

    public String getPassword() {
        try {
            // Stored as Base64 of the IV followed by the GCM ciphertext; an empty value means
            // nothing was saved.
            String enc = prefs.getString("password", "");
            return enc.isEmpty() ? "" : new String(CryptoUtils.decrypt(KEY, Base64.getDecoder().decode(enc)), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    public void setPassword(String password) {
        try {
            // If encryption throws, the previously stored password is left as it was.
            prefs.edit().putString("password", Base64.getEncoder().encodeToString(CryptoUtils.encrypt(KEY, password))).apply();
        } catch (Exception ex) {
        }
    }
}
