/*
 * Keeps an in-memory list of username/password accounts and converts it to and from JSON. The list
 * is written as a JSON array of JSON object strings, so fromJson reads back exactly what toJson
 * writes. add keeps usernames unique, and update changes only the password of a matching entry.
 */
package brisabex.darc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStore {
	protected List<Account> accounts;

	public AccountStore() {
		accounts = new ArrayList();
	}

	/**
	 * Duplicates are skipped without notice: a second account with an existing username leaves the
	 * first unchanged.
	 */
	public AccountStore add(Account account) {
		if (find(account.username) == null)
			accounts.add(account);
		
		return this;
	}

	public AccountStore fromJson(String json) throws JSONException {
		// Replaces the whole list; array items are cast to String, so an array of plain objects
		// fails with ClassCastException.
		accounts.clear();
		
		JSONArray vector = new JSONArray(json);
		
		for (int i = 0; i < vector.length(); i++) {
			Account account = new Account();
			account.fromJson((String) vector.get(i));
			accounts.add(account);
		}
		
		return this;
	}

	public Account find(String username) {
		for (Account account : accounts) {
			if (account.username.equals(username)) {
				return account;
			}
		}
		return null;
	}

	public String toJson() throws JSONException {
		JSONArray vector = new JSONArray();
		
		for (int i = 0; i < accounts.size(); i++) {
			Account account = accounts.get(i);
			vector.put(i, account.toJson());
		}
		
		return vector.toString();
	}

	/**
	 * An unknown username changes nothing.
	 */
	public AccountStore update(Account account) {
		Account existingAccount = find(account.username);
		
		if (existingAccount != null)
			existingAccount.password = account.password;
		
		return this;
	}

	public static class Account {
		public String username;
		public String password;

		public Account() {
		}

		public Account(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public Account fromJson(String json) throws JSONException {
			JSONObject obj = new JSONObject(json);
			username = obj.getString("username");
			password = obj.getString("password");
			return this;
		}

		public String toJson() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("username", username);
			obj.put("password", password);
			
			return obj.toString();
		}
	}
}
