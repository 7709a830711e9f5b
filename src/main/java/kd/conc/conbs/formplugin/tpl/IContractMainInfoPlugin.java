/*
 * Default form-plugin methods that keep a contract form's party fields consistent. The fields
 * involved are the self-position letter "selfposition", the four party-type combos patype to
 * pdtype, their party fields parta to partd, and "mainpartamount". Changing the self position can
 * raise the party amount and marks that party's type as an organization ("bos_org"). Changing a
 * party type can move the self position back. The contract type's pay direction both trims the
 * type combo items and clears parties whose type no longer fits. Every method reads and writes the
 * model through getView() and returns early when it is null, either directly or through the method
 * it delegates to.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.OrgHelper;
import kd.conc.conbs.common.enums.MainPartEnum;
import kd.conc.conbs.common.enums.PayDirectEnum;

public interface IContractMainInfoPlugin extends IConfirmCallBack {

    /**
     * Moves "selfposition" in response to a party-type change from oldValue to newValue, returning
     * when the type key resolves to no MainPartEnum.
     */
    default void updateSelfPositionByMainPartType(String mainPartTypeKey, String oldValue, String newValue) {
        IFormView view = getView();
        if (view == null) {
            return;
        }
        MainPartEnum mainPartEnum = MainPartEnum.get(mainPartTypeKey);
        if (mainPartEnum == null) {
            return;
        }
        IDataModel model = view.getModel();
        String selfPosition = (String) model.getValue("selfposition");
        // A new self position is elected from the whole entity when none is set, or when this type
        // is leaving "bos_org" while the enum's key matches the current self position ignoring
        // case.
        if (StringUtils.isEmpty(selfPosition) || ("bos_org".equals(oldValue) && mainPartEnum.getKey().equalsIgnoreCase(selfPosition))) {
            model.setValue("selfposition", ConEntityTplHelper.electSelfPosition(model.getDataEntity()));
            return;
        }
        // Turning a type into "bos_org" claims the self position only if no other party is already
        // an organization; for example, pbtype becoming "bos_org" while patype, pctype and pdtype
        // are not org sets "B".
        if ("bos_org".equals(newValue)) {
            switch (mainPartTypeKey) {
                case "patype":
                    if (!ConEntityTplHelper.existOrgMainPartType(model.getDataEntity(), "pbtype", "pctype", "pdtype")) {
                        model.setValue("selfposition", "A");
                    }
                    break;
                case "pbtype":
                    if (!ConEntityTplHelper.existOrgMainPartType(model.getDataEntity(), "patype", "pctype", "pdtype")) {
                        model.setValue("selfposition", "B");
                    }
                    break;
                case "pctype":
                    if (!ConEntityTplHelper.existOrgMainPartType(model.getDataEntity(), "patype", "pbtype", "pdtype")) {
                        model.setValue("selfposition", "C");
                    }
                    break;
                case "pdtype":
                    if (!ConEntityTplHelper.existOrgMainPartType(model.getDataEntity(), "patype", "pbtype", "pctype")) {
                        model.setValue("selfposition", "D");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    default void updateMainPartTypeBySelfPosition(String selfPosition) {
        IFormView view = getView();
        if (view == null) {
            return;
        }
        MainPartEnum mainPartEnum = MainPartEnum.get(selfPosition);
        if (mainPartEnum == null) {
            return;
        }
        IDataModel model = view.getModel();
        // Forces the type field of the party matching the given position to "bos_org", so the self
        // party is always an organization.
        model.setValue(mainPartEnum.getMainPartTypeKey(), "bos_org");
    }

    /**
     * Applies the same pay-direction filter to each of the four party-type combos.
     */
    default void filterMainPartTypeItemsByConType(DynamicObject conType) {
        String payDirect = ContractTypeHelper.getPayDirect(conType);
        filterMainPartTypeItemsByPayDirect(payDirect, "patype");
        filterMainPartTypeItemsByPayDirect(payDirect, "pbtype");
        filterMainPartTypeItemsByPayDirect(payDirect, "pctype");
        filterMainPartTypeItemsByPayDirect(payDirect, "pdtype");
    }

    default void updateMainPartByConType(DynamicObject conType) {
        IFormView view = getView();
        if (view == null) {
            return;
        }
        IDataModel model = view.getModel();
        String payDirect = ContractTypeHelper.getPayDirect(conType);
        // A party whose type the helper flags as wrong for the pay direction is cleared, party
        // value first and then its type; the four parties are checked independently.
        if (ConEntityTplHelper.isErrorPayDirectWithMainPartType(payDirect, (String) model.getValue("patype"))) {
            model.setValue("parta", null);
            model.setValue("patype", null);
        }
        if (ConEntityTplHelper.isErrorPayDirectWithMainPartType(payDirect, (String) model.getValue("pbtype"))) {
            model.setValue("partb", null);
            model.setValue("pbtype", null);
        }
        if (ConEntityTplHelper.isErrorPayDirectWithMainPartType(payDirect, (String) model.getValue("pctype"))) {
            model.setValue("partc", null);
            model.setValue("pctype", null);
        }
        if (ConEntityTplHelper.isErrorPayDirectWithMainPartType(payDirect, (String) model.getValue("pdtype"))) {
            model.setValue("partd", null);
            model.setValue("pdtype", null);
        }
    }

    /**
     * Rebuilds the visible combo items from the property's full item list on every call, so
     * switching pay direction never compounds an earlier filter; a key that is not a ComboProp is
     * skipped.
     */
    default void filterMainPartTypeItemsByPayDirect(String payDirect, String partTypeKey) {
        IFormView view = getView();
        if (view == null || partTypeKey == null) {
            return;
        }
        IDataModel model = view.getModel();
        IDataEntityProperty paTypeProperty = model.getProperty(partTypeKey);
        if (!(paTypeProperty instanceof ComboProp)) {
            return;
        }
        ComboProp comboProp = (ComboProp) paTypeProperty;
        List<ValueMapItem> paTypeItems = comboProp.getComboItems();
        // Receiving ("REC") hides the supplier type and paying ("PAY") hides the customer type;
        // any other value, including null, keeps every item.
        if (PayDirectEnum.REC.getValue().equals(payDirect)) {
            paTypeItems = paTypeItems.stream().filter(item -> !"bd_supplier".equals(item.getValue())).collect(Collectors.toList());
        } else if (PayDirectEnum.PAY.getValue().equals(payDirect)) {
            paTypeItems = paTypeItems.stream().filter(item -> !"bd_customer".equals(item.getValue())).collect(Collectors.toList());
        }

        List<ComboItem> items = new ArrayList<>(paTypeItems.size());
        for (ValueMapItem filteredItem : paTypeItems) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(filteredItem.getValue());
            comboItem.setCaption(filteredItem.getName());
            items.add(comboItem);
        }
        ((ComboEdit) view.getControl(partTypeKey)).setComboItems(items);
    }

    /**
     * A null new position is ignored.
     */
    default void changeSelfPosition(String oldValue, String newValue) {
        IFormView view = getView();
        if (view == null) {
            return;
        }
        if (newValue == null) {
            return;
        }

        IDataModel model = view.getModel();
        String mainPartNum = (String) model.getValue("mainpartamount");
        // When the current amount's position range string does not contain the new letter, the
        // amount is raised: "D" needs "3" parties, any other letter "2".
        if (!ConEntityTplHelper.getSelfPositionRangeStr(mainPartNum).contains(newValue)) {
            model.setValue("mainpartamount", "D".equals(newValue) ? "3" : "2");
        }
        updateMainPartTypeBySelfPosition(newValue);
    }

    /**
     * Clears the type fields beyond the chosen count: "1" clears pctype and pdtype, "2" clears
     * pdtype, and other values change nothing.
     */
    default void changeMainPartAmount(String oldValue, String newValue) {
        IFormView view = getView();
        if (view == null) {
            return;
        }
        IDataModel model = view.getModel();
        if ("1".equals(newValue)) {
            model.setValue("pdtype", null);
            model.setValue("pctype", null);
        } else if ("2".equals(newValue)) {
            model.setValue("pdtype", null);
        }
    }

    /**
     * 过滤当事人选择组织权限
     */
    default void mainPartBeforeF7Filter(ListShowParameter showParameter, String mainPartName) {
        IFormView view = getView();
        if (view == null) {
            return;
        }
        IDataModel model = view.getModel();
        // Only parties whose type is "bos_org" get the organization permission filter; other
        // lookups are left untouched.
        String mainPartType = (String) model.getValue(ConEntityTplHelper.getMainPartType(mainPartName));
        if (!"bos_org".equals(mainPartType)) {
            return;
        }

        // 设置基础资料组织权限SQL过滤条件
        QFilter filter;
        List<Long> hasPermissionOrgIdList = OrgHelper.getHasPermissionOrgs(model.getDataEntityType().getName(),
                "15", RequestContext.get().getCurrUserId());
        // Allowed orgs are limited to the permitted ids, excluding pattern type "3"; a null or
        // empty permission list adds an always-false filter, so the lookup shows no rows.
        if (hasPermissionOrgIdList != null && !hasPermissionOrgIdList.isEmpty()) {
            filter = new QFilter("id", "in", hasPermissionOrgIdList);
            filter.and("orgpattern.patterntype", "!=", "3");
        } else {
            filter = QFilter.of("1!=1");
        }
        // The filter is appended to the existing list filters rather than replacing them.
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

}
