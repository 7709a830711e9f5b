// Part of the stand-in platform: the page cache of one open form.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

final class PageCache implements IPageCache {
    /**
     * Values live only in this instance's map, so they are not shared between requests or servers,
     * unlike the platform's page cache, which is kept in a distributed cache.
     */
    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getBigObject(String key) {
        return values.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        values.remove(key);
    }
}
