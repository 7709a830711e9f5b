// Stand-in for the platform's filter panel: the entity it filters, its quick-search columns and its listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.host.Session;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private String entityId;
    private final List<String> fastFields = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    /** The panel is set up as its form opens: the listeners choose its quick-search columns, which it shows. */
    public void init() {
        FilterContainerInitEvent e = new FilterContainerInitEvent(this);
        initListeners.forEach(listener -> listener.filterContainerInit(e));
        e.getFastFilterColumns().forEach(column -> fastFields.add(column.getFieldName()));
        Session.current().print("[filter] " + getKey() + " quick search: " + String.join(", ", fastFields));
    }

    /** A user's quick search for text in one of the panel's quick-search columns ("field=text"): the listeners get its filter. */
    public void search(String fieldAndText) {
        String[] pair = fieldAndText.split("=", 2);
        if (!fastFields.contains(pair[0])) {
            throw new IllegalArgumentException("No quick-search column " + pair[0] + " in " + getKey());
        }
        SearchClickEvent e = new SearchClickEvent(this, new ArrayList<>(List.of(new QFilter(pair[0], "like", "%" + pair[1] + "%"))));
        new ArrayList<>(searchClickListeners).forEach(listener -> listener.click(e));
    }
}
