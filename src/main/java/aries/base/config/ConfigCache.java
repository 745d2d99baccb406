package aries.base.config;

import java.util.HashMap;

/**
 * Settings shared by the build, set by Main before it starts.
 */
public final class ConfigCache {
	private static HashMap<String, Integer>	values	= new HashMap<String, Integer>();

	public static void put(String key, int value) {
		values.put(key, value);
	}

	/**
	 * Gives defvalue when the key was never put.
	 */
	public static int getInt(String key, int defvalue) {
		Integer value = values.get(key);
		return value == null ? defvalue : value;
	}
}
