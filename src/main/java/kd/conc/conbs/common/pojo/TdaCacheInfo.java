/*
 * Groups a list of attachment records under a key and a name.
 */
package kd.conc.conbs.common.pojo;

import java.util.List;

public class TdaCacheInfo {
    private String key;
    private String name;
    private List<TdaAttachInfo> data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null until setData is called; the list passed in is held without copying.
     */
    public List<TdaAttachInfo> getData() {
        return data;
    }

    public void setData(List<TdaAttachInfo> data) {
        this.data = data;
    }
}
