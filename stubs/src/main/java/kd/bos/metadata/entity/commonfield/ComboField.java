// Stand-in for the platform's combo field in entity metadata: its items.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field {
    /**
     * The items are dropped in this stub, unlike the platform's combo field, which keeps them.
     */
    public void setItems(List<ComboItem> items) {
    }
}
