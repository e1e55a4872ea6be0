package com.web.old.fly.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The server's scheme for the OSS settings is not in this repository: this is the plainest decoding
 * (Base64 of UTF-8 text), and the backend stand-in in stubs/ encodes its answer the same way.
 */
public class EncryptUtil {

	public static String decryptResourceKey(String data) {
		if (data == null) {
			return null;
		}
		return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
	}
}
