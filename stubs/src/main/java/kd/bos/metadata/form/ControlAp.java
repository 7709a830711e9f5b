// Stand-in for the platform's control in form metadata: key, id, caption, visibility and lock.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    /** The visibility of a control the metadata does not restrict: every view status. */
    public static final String ALL_STATUSES = "INIT,NEW,EDIT,VIEW,SUBMIT,AUDIT";

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String visible = ALL_STATUSES;
    private String lock;
    private boolean invisible;
    private boolean hidden;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name != null ? name : new LocaleString(key);
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The view statuses the control shows in, joined by commas. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** The control as the client builds it: its attributes by name. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("name", getName().getLocaleValue());
        control.put("type", getClass().getSimpleName().replaceAll("Ap$", ""));
        control.put("visible", visible);
        control.put("lock", lock);
        return control;
    }
}
