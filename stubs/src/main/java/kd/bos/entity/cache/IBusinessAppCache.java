// Stand-in for the platform's application cache.
package kd.bos.entity.cache;

public interface IBusinessAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
