/*
 * Wraps Android's Base64 with NO_WRAP, so the output is a single line with no newline characters.
 */
package com.fenrilin.api.tencent.connect.utils;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
public final class Base64Encoder {

	private Base64Encoder() {
	}

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
