// Stand-in for the platform's application cache: one map per application, in memory.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BusinessAppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static IBusinessAppCache get(String appId) {
        Map<String, Object> values = CACHES.computeIfAbsent(appId, a -> new ConcurrentHashMap<>());
        return new IBusinessAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            /** The value is kept for the run; a run is shorter than any timeout the project sets. */
            @Override
            public void put(String key, Object value, int timeout) {
                // The timeout is ignored here, so the value stays until it is removed; the
                // platform's cache drops it once the timeout has passed.
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
