// Stand-in for the platform's metadata store: a form's metadata id is its number here.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Meta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /**
     * Here the id is the number itself, and the category is ignored, while the platform stores
     * metadata ids apart from numbers.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.get(number) == null ? null : number;
    }

    public static List<String> getIdsByNumbers(List<String> numbers, MetaCategory category) {
        List<String> ids = new ArrayList<>();
        for (String number : numbers) {
            String id = getIdByNumber(number, category);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The form's controls tree (Form) or its entity (Entity); null where no metadata has the id. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Meta meta = Meta.get(id);
        if (meta == null) {
            return null;
        }
        return category == MetaCategory.Form ? new FormMetadata(meta) : new EntityMetadata();
    }
}
