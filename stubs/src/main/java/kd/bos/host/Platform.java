// Part of the stand-in platform: the platform's own tables, filled the way the platform fills them.
// bos_formmeta and bos_entityobject hold one row per metadata file (id = the form's number).
package kd.bos.host;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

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
    }
}
