// Stand-in for the platform's combo field in entity metadata: its items.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field {
    private List<ComboItem> items;

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
