// Part of the stand-in platform: the business-event centre.
package kd.bos.host;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.entity.cache.BusinessAppCache;

/**
 * Subscriptions are the "events" map (event number -> handler class) in the metadata; the source
 * reaches the handler as a JSON list.
 */
public final class Events {
    private Events() {
    }

    /** The handler class subscribed to an event number, or null. */
    public static String handler(String eventNumber) {
        for (String id : Meta.ids()) {
            Object events = Meta.get(id).attr("events");
            if (events instanceof JSONObject && ((JSONObject) events).containsKey(eventNumber)) {
                return ((JSONObject) events).getString(eventNumber);
            }
        }
        return null;
    }

    /** Runs the subscribed handler (a class name runs that class) and returns its answer. */
    public static Object raise(String eventNumberOrClass, String variables) {
        String handler = handler(eventNumberOrClass);
        if (handler == null && eventNumberOrClass.contains(".") && Character.isUpperCase(
                eventNumberOrClass.charAt(eventNumberOrClass.lastIndexOf('.') + 1))) {
            handler = eventNumberOrClass;
        }
        if (handler == null) {
            return null;
        }
        // the raiser's variables (typed in the shell, 'single quotes' will do) reach the handler as a JSON list
        Object parsed = variables == null ? null : JSON.parse(variables);
        String source = parsed == null ? null : JSON.toJSONString(parsed instanceof JSONObject ? List.of(parsed) : parsed);
        Object answer = ((IEventServicePlugin) Plugins.create(handler)).handleEvent(new KDBizEvent(Store.newId(), source));
        Session session = Session.current();
        if (session != null) {
            session.print("[event] " + handler.substring(handler.lastIndexOf('.') + 1) + " handled " + answer);
        }
        return answer;
    }

    /**
     * Puts a raiser's request into the app cache under the task id, as the raiser does; a value
     * "@<path>" is a local file that the raiser had put in the file service: it is, and its url replaces it.
     */
    static void cacheRequest(String variables, String request) {
        String taskId = JSON.parseObject(variables).getString("taskId");
        JSONObject value = JSON.parseObject(request);
        for (Map.Entry<String, Object> pair : value.entrySet()) {
            if (pair.getValue() instanceof String && ((String) pair.getValue()).startsWith("@")) {
                Path file = Paths.get(((String) pair.getValue()).substring(1));
                try {
                    pair.setValue(Files.put(file.getFileName().toString(), java.nio.file.Files.readAllBytes(file)));
                } catch (IOException e) {
                    throw new IllegalArgumentException("Cannot read " + file, e);
                }
            }
        }
        BusinessAppCache.get("conbs").put(taskId, value);
    }
}
