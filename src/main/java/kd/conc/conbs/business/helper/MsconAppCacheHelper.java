/*
 * Static wrapper over the "conbs" business app cache. Puts can carry an expiry in seconds, reads
 * return the value as the requested class, and removes delete by key.
 */
package kd.conc.conbs.business.helper;

import kd.bos.entity.cache.BusinessAppCache;
import kd.bos.entity.cache.IBusinessAppCache;

public class MsconAppCacheHelper {

	public MsconAppCacheHelper() {
	}

	/**
	 * Obtained once when the class loads and shared by every static call.
	 */
	private static IBusinessAppCache cache = BusinessAppCache
			.get("conbs");

	public static void put(String key, Object value, int seconds) {
		cache.put(key, value, seconds);
	}

	public static void put(String key, Object value) {
		cache.put(key, value);
	}

	public static <T> T get(String key, Class<T> c) {
		return cache.get(key, c);
	}

	public static void remove(String key) {
		cache.remove(key);
	}
}
