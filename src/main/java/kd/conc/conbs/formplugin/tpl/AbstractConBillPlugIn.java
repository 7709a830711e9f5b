/*
 * Gives contract bill form plugins shared helpers. It marks imported bills in the page cache and
 * loads the user's permitted org ids once. It offers a page-cache flag that lets subclasses pause
 * field linkage, and it checks the main org before a base-data picker opens. It also reads
 * localized field and combo labels. Subclasses register F7 listeners through it and override the
 * beforeF7Select and updateEntryCountValues hooks, which are empty here.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.OrgHelper;

/**
 * 合同类单据基类
 *
 */
public class AbstractConBillPlugIn extends AbstractBillPlugIn implements BeforeF7SelectListener {

    protected static final String CANCEL_UPDATE_ENTRY_COUNT_VALUES = "cancel_update_entry_count_values";

    /**
     * Org ids the current user may use for this entity. The field stays null until initImport runs
     * for an imported bill, then holds a set, which is empty if the helper returned null.
     */
    protected Set<Long> hasPermissionOrgIds;

    protected void initImport(InitImportDataEventArgs e) {
        // 导入
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Only the first source row decides the creation type. An empty list gives null, and a row
        // without the key gives the string "null" via String.valueOf; both end the method at the
        // "3" check below.
        String billCreType = ObjectUtils.isEmpty(sourceDataList) ? null
            : String.valueOf(sourceDataList.get(0).get("billcretype"));
        if (!"3".equals(billCreType)) {
            // 非导入
            return;
        }
        if (StringUtils.isEmpty(billCreType)) {
            getPageCache().put("billcretype", "1");
        } else {
            // Stores the creation type in the page cache so isImport() can read it later while
            // this form stays open.
            getPageCache().put("billcretype", billCreType);
        }
        // The null check keeps the lookup to one load per plugin instance, and isImport() now sees
        // the type just cached.
        if (hasPermissionOrgIds == null && isImport()) {
            List<Long> hasPermissionOrgIdList =
                OrgHelper.getHasPermissionOrgs(getModel().getDataEntityType().getName(), "15",
                    RequestContext.get().getCurrUserId());
            // A null result becomes an empty set, so later contains checks need no null guard.
            if (hasPermissionOrgIdList == null) {
                hasPermissionOrgIdList = Collections.emptyList();
            }
            hasPermissionOrgIds = new HashSet<>(hasPermissionOrgIdList);
        }
    }

    /**
     * Does nothing in this class. Because addBeforeF7SelectListener registers this plugin,
     * subclasses override it to add picker filters, as AmountCalcPlugin does for taxrateid.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * 给key对应控件添加BeforeF7SelectL监听
     *
     * @param keys
     */
    protected void addBeforeF7SelectListener(String... keys) {
        // Each key must name a base-data control. Keys with no control are skipped, but a control
        // of another type would fail the cast with ClassCastException.
        for (String key : keys) {
            BasedataEdit baseDataEdit = (BasedataEdit)getView().getControl(key);
            if (baseDataEdit != null) {
                baseDataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * 判断主业务组织是否录入
     *
     * @param args BeforeF7SelectEvent
     */
    protected void isEmptyMainOrg(BeforeF7SelectEvent args, Runnable notEmptyRunnable) {
        // 取主业务组织
        boolean isEmptyMainOrg = isEmptyMainOrg();
        // An empty org stops the picker: the tip names the org field by its display label, and
        // setCancel keeps the F7 list from opening. Otherwise the optional callback runs.
        if (isEmptyMainOrg) {
            // 提示文本：请先选择%s。
            getView().showTipNotification(String
                .format(ResManager.loadKDString("请先选择%s。", "AbstractConBillPlugIn_0", "conc-conbs"), getPropertyDisplayName("org")));
            args.setCancel(true);
        } else if (notEmptyRunnable != null) {
            notEmptyRunnable.run();
        }
    }

    protected boolean isEmptyMainOrg() {
        return isEmpty("org");
    }

    protected boolean isEmpty(String key) {
        // Only null counts as empty; a zero or blank value is treated as filled.
        return getModel().getValue(key) == null;
    }

    protected void stopChange() {
        // Sets a flag that isStopChange reads. Pair it with startChange, because the flag stays in
        // the page cache until it is removed.
        getPageCache().put("stopChange", "true");
    }

    protected void startChange() {
        getPageCache().remove("stopChange");
    }

    protected boolean isStopChange() {
        IPageCache pageCache = getPageCache();
        // With no page cache, linkage is treated as running.
        if (pageCache == null) {
            return false;
        }
        return "true".equals(pageCache.get("stopChange"));
    }

    protected boolean isImport(){
        String billCreType = this.getPageCache().get("billcretype");
        // Both creation types "1" and "3" count as import; initImport itself only ever caches "3".
        return "1".equals(billCreType) || "3".equals(billCreType);
    }

    protected void updateModifyTime(){
        IFormView view = getView();
        // Refreshes only the display of the last-update fields; no model values change here.
        view.updateView("lastupdateuser");
        view.updateView("lastupdatetime");
    }

    /**
     * 获取属性的中文名称显示值
     * 
     * @param key 字段标识
     * @return
     */
    protected String getPropertyDisplayName(String key) {
        IDataModel model = getModel();
        // Returns an empty string rather than null when the model or field is missing, so the
        // result can go straight into String.format.
        if (model == null) {
            return "";
        }
        IDataEntityProperty property = model.getProperty(key);
        if (property == null) {
            return "";
        }
        return property.getDisplayName().getLocaleValue();
    }

    /**
     * 获取枚举属性（组合框）的项的中文名称显示值
     * 
     * @param propertyKey 字段标识
     * @param itemValue 项值
     * @return
     */
    protected String getComboItemDisplayName(String propertyKey, String itemValue) {
        IDataModel model = getModel();
        if (model == null) {
            return "";
        }
        IDataEntityProperty property = model.getProperty(propertyKey);
        // Non-combo or missing fields yield an empty string; for a combo, the item name comes from
        // ComboProp.getItemByName.
        if (property instanceof ComboProp) {
            return ((ComboProp)property).getItemByName(itemValue);
        }
        return "";
    }

    /**
     * 更新分录行数值，基类不做处理
     * 
     * @param entryKey 分录字段标识
     * @param entryChangeTypeKey 变更类型字段标识
     * @param entryPropertyNames 需要统计的分录字段标识
     */
    protected void updateEntryCountValues(String entryKey, String entryChangeTypeKey, String... entryPropertyNames) {
    }
}
