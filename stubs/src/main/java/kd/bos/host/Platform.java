// Part of the stand-in platform: the platform's own tables, filled the way the platform fills them.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Bos_formmeta and bos_entityobject hold one row per metadata file (id = the form's number); an
 * application's preset records come from src/main/resources/data/<entity>.json.
 */
final class Platform {
    private Platform() {
    }

    static void fill(String entity, Map<Object, DynamicObject> rows) {
        if ("bos_formmeta".equals(entity) || "bos_entityobject".equals(entity)) {
            for (String id : Meta.ids()) {
                Meta meta = Meta.get(id);
                DynamicObject row = new DynamicObject(Meta.type(entity));
                row.set("id", id);
                row.set("number", id);
                row.set("name", meta.name());
                row.set("inheritpath", String.join(",", meta.ancestors()));
                row.set("istemplate", meta.isTemplate());
                rows.put(id, row);
            }
        }
        try (InputStream in = Platform.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
            if (in == null) {
                return;
            }
            for (Object preset : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                DynamicObject row = Store.create(entity);
                ((JSONObject) preset).forEach((key, value) -> row.set(key, row.getDataEntityType().getProperty(key).convert(value)));
                rows.put(Store.key(row.getPkValue()), row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
