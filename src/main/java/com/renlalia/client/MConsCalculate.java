package com.renlalia.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class MConsCalculate {

	/** assets/config.properties, read when the app starts */
	public static final Map<String, String> propertiesMap = new HashMap<String, String>();

	/** the language of the server connected to */
	public static String serverCode;

	/** The MD5 of str in lower-case hex. */
	public static String getMD5Str(String str) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
