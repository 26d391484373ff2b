package com.renlalia.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The login's check code and the password that pfinfo sends, in plain Java. */
public class MGameSecurity {

	/** The check code of a login: the MD5 of the server's getkey key and the account. */
	public static String getCheckCodeFromJNI(String key, String account) {
		return MConsCalculate.getMD5Str(key + account);
	}

	/** The password of pfinfo, sent in Base64. */
	public static String decryptFromJNI(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
