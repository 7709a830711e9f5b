/*
 * Lets the user pick a model contract from a bill list when creating a contract from a contract
 * list page. The list filter has three parts. The first is a base filter from
 * ContractCreateInfoHelper for the parent list's entity, the chosen organization and the focused
 * contract-type node. The second is OR'd into the base filter and matches model contracts found
 * for the cached focus node. The third is the user's fast-filter conditions. A search applies its
 * filter at once and saves its fast filters to the page cache as JSON. The "dofre" operation
 * rebuilds the list filter, replays those saved fast filters and then clears them. It runs after
 * the organization is preset on creation and after the organization or contract type changes. The
 * F7 pickers for contract type and organization are narrowed to the parent list's entity.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ContractCreateInfoHelper;
import kd.conc.conbs.business.helper.ModelContractHelper;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * @Description  范本创建页面插件
 */
public class ModelCreatePlugin extends AbstractFormPlugin implements ClickListener, FilterContainerInitListener,
        SearchClickListener, BeforeF7SelectListener, ListRowClickListener {
    private static final Log LOGGER = LogFactory.getLog(ModelCreatePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);
        // The contract-type and organization fields may be missing from the layout, so they are
        // null-checked; the bill list is expected to exist.
        BasedataEdit conttype = this.getView().getControl("conttype");
        if(conttype != null) {
            conttype.addBeforeF7SelectListener(this);
        }
        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(this);

        //组织F7过滤
        BasedataEdit orgfield = this.getView().getControl("orgfield");
        if(orgfield != null) {
            orgfield.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (filterContainer != null) {
            // The filter container builds its fields from the model-contract entity, and this
            // plugin handles its initialization and its search clicks.
            filterContainer.setEntityId("mscon_modelcontract");
            filterContainer.addFilterContainerInitListener(this);
            filterContainer.addSearchClickListener(this);
        }
    }

    public void listRowClick(ListRowClickEvent evt) {}

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        //范本编码，范本名称
        FilterColumn number = new FilterColumn();
        number.setFieldName("number");
        number.setCaption(new LocaleString(ResManager.loadKDString("范本编码", "ModelCreatePlugin_0", "conc-conbs", new Object[0])));
        FilterColumn name = new FilterColumn();
        name.setFieldName("name");
        name.setCaption(new LocaleString(ResManager.loadKDString("范本名称", "ModelCreatePlugin_1", "conc-conbs", new Object[0])));
        List<FilterColumn> fastFilterColumns = filterContainerInitEvent.getFastFilterColumns();
        if(!fastFilterColumns.contains(number)){
            fastFilterColumns.add(number);
        }
        if(!fastFilterColumns.contains(name)){
            fastFilterColumns.add(name);
        }
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
        BillList billList = this.getControl("billlistap");
        List<QFilter> qFilters = searchClickEvent.getFastQFilters();
        // Each fast filter is stored as a property/cp/value map so that "dofre" can rebuild the
        // same QFilter later.
        List<Map<String,String>> list = new ArrayList<>(qFilters.size());
        for(QFilter filter : qFilters){
            Map<String,String> map = new HashMap<>();
            map.put("property",filter.getProperty());
            map.put("cp",filter.getCP());
            map.put("value",(String) filter.getValue());
            list.add(map);
        }
        String fastFilterJson = SerializationUtils.toJsonString(list);
        this.getPageCache().put("fastfilter",fastFilterJson);
        // The OR with the higher-level ids is applied to initFilter before it joins the fast
        // filters, so it widens only the base filter, not the user's conditions.
        QFilter initFilter = getModelDataInitFilter();
        LOGGER.info("合同类型的基本过滤条件如下：{}",initFilter.toString());
        addHigherLevelFilter(initFilter);
        qFilters.add(initFilter);
        FilterParameter filterParameter = new FilterParameter(qFilters, null);
        billList.setQueryFilterParameter(filterParameter);
        this.getView().updateView(billList.getKey());
    }

    /**
     * Returns the focused contract type, or null at the root. The tree's focus node is used first,
     * then the node id cached under "focusNodeId". The id "0" is the root and counts as no
     * selection. Otherwise id, number, isleaf and longnumber are loaded from "mscon_type".
     */
    private DynamicObject getFocusNodeConType() {
        String focusNodeId = null;
        String rootId = "0";
        TreeView treeView = getControl("treeview");
        if (treeView != null) {
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        if (StringUtils.isEmpty(focusNodeId) || rootId.equals(focusNodeId)) {
            focusNodeId = this.getPageCache().get("focusNodeId");
            if (StringUtils.isEmpty(focusNodeId) || rootId.equals(focusNodeId)) {
                return null;
            }
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(focusNodeId), "mscon_type", "id,number,isleaf,longnumber");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	// orgid为上游带过来的orgid
    	JSONArray orgList = (JSONArray)this.getView().getFormShowParameter().getCustomParam("org");
        if (null != orgList && orgList.size() > 0){
        	String org = (String)orgList.get(0);
        	if (!"".equalsIgnoreCase(org)) {
        		this.getModel().setValue("orgfield", Long.valueOf(org));
            	
            	this.getView().invokeOperation("dofre");
        	}else {
        		Long mainOrgId = RequestContext.get().getOrgId();
        		this.getModel().setValue("orgfield", mainOrgId);
            	this.getView().invokeOperation("dofre");
        	}
        }
        
    }

    /**
     * Changes initFilter in place by OR-ing in an id filter. It does so only when the cached focus
     * node is neither null nor "0". For example, a cached "123" ORs in the ids that
     * ModelContractHelper lists for contract type 123.
     */
    private void addHigherLevelFilter(QFilter initFilter) {
        String focusNodeId = this.getPageCache().get("focusNodeId");
        if (focusNodeId != null && !"0".equals(focusNodeId)) {
            Long contractTypeId = Long.valueOf(focusNodeId);
            List<Long> modelContractIdList = ModelContractHelper.listModelContractIdByContractType(contractTypeId);
            QFilter filter = new QFilter("id", "in", modelContractIdList);
            LOGGER.info("合同类型寻找上级合同类型的过滤：{}",filter.toString());
            initFilter.or(filter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evemt) {
        // On "dofre" the list filter is rebuilt from scratch: the base filter with its
        // higher-level OR, plus any saved fast filters.
        BillList list = this.getControl("billlistap");
        super.afterDoOperation(evemt);
        String operateKey = evemt.getOperateKey();
        switch (operateKey) {
            case "dofre":
                List<QFilter> filters = new ArrayList<>();
                QFilter initFilter = getModelDataInitFilter();
                addHigherLevelFilter(initFilter);
                filters.add(initFilter);
                String fastfilter = this.getPageCache().get("fastfilter");
                if(fastfilter != null){
                    List<Map<String, String>> returnList = SerializationUtils.fromJsonString(fastfilter, List.class);
                    for(Map<String,String> map : returnList){
                        String property = map.get("property");
                        String cp = map.get("cp");
                        String value = map.get("value");
                        filters.add(new QFilter(property,cp,value));
                    }
                    // Removing the saved fast filters after replay means the next "dofre" uses
                    // only the base filter, unless another search saves new ones.
                    this.getPageCache().remove("fastfilter");
                }
                LOGGER.info("afterDoOperation" + filters.toArray());
                LOGGER.info("BillList-》list.getEntityId()" + list.getEntityId());
                LOGGER.info("BillList-》list.getBillFormId()" + list.getBillFormId());
                list.setQueryFilterParameter(new FilterParameter(filters, null));
                list.refresh();
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	
    	// Only the first entry of the change set is checked, and changes that CommonUtils does not
    	// count as real are ignored.
    	if (!(CommonUtils.isRealChanged(e.getChangeSet()[0]))) {
            return;
        }
        this.getModel();
        e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();
        switch (propName) {
            case  "orgfield":
            case "conttype":
                // Clearing the organization or the contract type also clears the list selection
                // and the cached fast filters. Either change, cleared or not, then reruns "dofre"
                // to refresh the list.
                if (newValue == null || newValue.equals("")) {
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection test = new ListSelectedRowCollection();
                    ListSelectedRow row1 = new ListSelectedRow();
                    test.add(row1);
                    billList.putSelectedRows(test);
                    billList.clearSelection();
                    this.getPageCache().put("fastfilter",null);
                }
                this.getView().invokeOperation("dofre");
                break;
            default:
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
    }

    private void initModelDataWithFilter () {
        BillList list = this.getControl("billlistap");
        List<QFilter> filters = new ArrayList<>();
        filters.add(getModelDataInitFilter());
        list.setQueryFilterParameter(new FilterParameter(filters, null));
        list.refresh();
    }

    private QFilter getModelDataInitFilter () {
        // When the parent view was not opened as a list, "1!=1" matches no rows, so the list stays
        // empty. The cast in getContractEntityNumber also depends on the parent being a list.
        if (!(this.getView().getParentView().getFormShowParameter() instanceof ListShowParameter)) {
            return QFilter.of("1!=1");
        }
        String billFormId = getContractEntityNumber();
        LOGGER.info("getModelDataInitFilter.getContractEntityNumber"+billFormId);
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgfield");
        // The organization may be null; the helper receives it as it is, together with the focused
        // type, which may also be null.
        return ContractCreateInfoHelper.getModelDataInitFilter(billFormId,org,getFocusNodeConType());
    }

    private String getContractEntityNumber () {
        // The parent list's entity type id is the contract entity number that the filters are
        // built for.
        return ((ListView) this.getView().getParentView()).getEntityTypeId();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // A parent that is not a list leaves both pickers without extra filters.
        if (!(this.getView().getParentView().getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        String billFormId = getContractEntityNumber();
        switch (key) {
            case "conttype":
            	// The contract-type picker gets the helper's filter for this contract entity. When
            	// an organization is chosen, that filter is ANDed with the base-data filter for
            	// "mscon_type" and the organization. setFilter replaces the picker's current
            	// filter.
            	QFilter contTypeFilter = ContractCreateInfoHelper.getContTypeFilterWithCreateForm(billFormId);
            	// 合同类型按当前组织过滤
            	DynamicObject org = (DynamicObject) this.getModel().getValue("orgfield");
                
                if (org != null) {
                	QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mscon_type", (Long) org.getPkValue());
                	if (baseDataFilter != null) {
                		// 合同类型本身是不区分组织的，需新增组织的过滤
                		contTypeFilter.and(baseDataFilter);
                	}
                }
                
                formShowParameter.getListFilterParameter().setFilter(contTypeFilter);
                break;
            case "orgfield":
                // The organization filter needs a non-empty app id. It is added to the picker's
                // existing QFilters instead of replacing them, and nothing is added when the
                // helper returns null.
                String appId = this.getView().getFormShowParameter().getAppId();
                QFilter filter = null;
                if (StringUtils.isNotEmpty(appId)) {
                    filter = ContractCreateInfoHelper.getOrgFilter(appId,billFormId);
                }
                if (filter != null) {
                    formShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
        }
    }

}
