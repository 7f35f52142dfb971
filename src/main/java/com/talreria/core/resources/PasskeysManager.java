package com.talreria.core.resources;

import android.content.Context;
import android.content.SharedPreferences;

import com.talreria.core.model.Passkey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the passkeys in the app's "passkeys" preferences: each key under the order it was saved
 * in.
 */
public class PasskeysManager {

	private final SharedPreferences store;

	private PasskeysManager(Context context) {
		store = context.getApplicationContext().getSharedPreferences("passkeys", Context.MODE_PRIVATE);
	}

	/**
	 * The store is the app's own, so every instance shares it.
	 */
	public static PasskeysManager getInstance(Context context) {
		return new PasskeysManager(context);
	}

	/**
	 * A key saved again moves to the end.
	 */
	public void savePasskey(Passkey passkey) {
		long last = 0;
		for (Object order : store.getAll().values()) {
			last = Math.max(last, (Long) order);
		}
		store.edit().putLong(passkey.getKey(), last + 1).commit();
	}

	public void removePasskey(Passkey passkey) {
		store.edit().remove(passkey.getKey()).commit();
	}

	/**
	 * In the order they were saved.
	 */
	public List<Passkey> getAllPasskeys() {
		TreeMap<Long, String> ordered = new TreeMap<Long, String>();
		for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
			ordered.put((Long) entry.getValue(), entry.getKey());
		}
		List<Passkey> passkeys = new ArrayList<Passkey>();
		for (String key : ordered.values()) {
			Passkey passkey = new Passkey();
			passkey.setKey(key);
			passkeys.add(passkey);
		}
		return passkeys;
	}
}
