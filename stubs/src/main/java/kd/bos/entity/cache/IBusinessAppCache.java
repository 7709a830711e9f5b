// Stand-in for the platform's application cache.
package kd.bos.entity.cache;

public interface IBusinessAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    /** Puts a value that lives the given seconds. */
    void put(String key, Object value, int timeout);

    void remove(String key);
}
