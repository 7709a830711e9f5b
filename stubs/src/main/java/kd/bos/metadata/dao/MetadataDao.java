// Stand-in for the platform's metadata store: a form's metadata id is its number here.
package kd.bos.metadata.dao;

import kd.bos.host.Meta;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.get(number) == null ? null : number;
    }
}
