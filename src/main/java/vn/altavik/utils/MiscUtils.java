/*
 * Negation of TextUtils.isEmpty: it returns false both for null and for a zero-length string.
 */
package vn.altavik.utils;

import android.text.TextUtils;

public class MiscUtils {

	public static boolean isNotEmpty(String text) {
		return !TextUtils.isEmpty(text);
	}
}
