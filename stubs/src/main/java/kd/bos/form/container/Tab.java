// Stand-in for the platform's tab control: the page shown, and the listeners to a page chosen or closed.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> selectListeners = new ArrayList<>();
    private final List<TabBatchCloseListener> batchCloseListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    public void addTabBatchCloseListener(TabBatchCloseListener listener) {
        batchCloseListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** A user's choice of a page: it is shown, then the listeners hear it. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(selectListeners)) {
            listener.tabSelected(e);
        }
    }
}
