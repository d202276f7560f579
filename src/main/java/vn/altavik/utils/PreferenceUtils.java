/*
 * Keeps the user's QR code in the app's default shared preferences under a single key.
 */
package vn.altavik.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils {

	private static final String KEY_QR_CODE = "qr-code";

	public static String getQrCode(Context context) {
		// Returns null until a code has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_QR_CODE, null);
	}

	public static void storeQrcode(Context context, String qrCode) {
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a getQrCode right after this call already sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_QR_CODE, qrCode).apply();
	}
}
