/*
 * A process-wide key-value store whose synchronized methods let any thread read and write it; a
 * missing key reads as null.
 */
package com.renlalia.utils;

import java.util.HashMap;
import java.util.Map;

public class CacheMgr {

	private static final Map<String, Object> cache = new HashMap<String, Object>();

	public static synchronized Object getCache(String key) {
		return cache.get(key);
	}

	public static synchronized void putCache(String key, Object value) {
		cache.put(key, value);
	}
}
