// Stand-in for the platform's control of a form: made from the form's metadata, it passes the user's clicks to the plug-ins that listen to it.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Control {
    private String key;
    private IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<UploadListener> uploadListeners = new ArrayList<>();
    /** The urls of the files uploaded to this control that the user has not removed. */
    protected final List<String> uploads = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /**
     * A new request's plug-ins replace the earlier ones: the listeners that stale says are earlier
     * plug-ins leave each of the control's listener lists (its fields named "...Listeners").
     */
    public void removeListeners(Predicate<Object> stale) {
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Collection.class.isAssignableFrom(field.getType()) && field.getName().endsWith("Listeners")) {
                    try {
                        field.setAccessible(true);
                        ((Collection<?>) field.get(this)).removeIf(stale);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** A user's upload of a file to this control: it is kept in the temp file cache, then the listeners hear of it. */
    public void upload(String name, byte[] content) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(content), 3600);
        uploads.add(url);
        UploadEvent e = new UploadEvent(this, new Object[] {url}, key);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterUpload(e);
        }
    }

    /** A user's removal of a file uploaded to this control, by its name: it leaves the control, then the listeners hear of it. */
    public void remove(String name) {
        for (String url : uploads) {
            UploadEvent e = new UploadEvent(this, new Object[] {url}, key);
            if (name.equals(e.getNames()[0])) {
                uploads.remove(url);
                new ArrayList<>(uploadListeners).forEach(listener -> listener.afterRemove(e));
                return;
            }
        }
        throw new IllegalArgumentException("No file " + name + " uploaded to " + key);
    }

    /** A user's click on this control. */
    public void click() {
        EventObject e = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(e);
        }
    }
}
