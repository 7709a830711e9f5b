/*
 * Edits the contract parameter settings stored as two JSON text columns in the row with fid 0 of
 * t_mscon_configinfo on the scm route. When a new form's data is created, and on refresh, load
 * reads that row, copies the first JSON object onto the form's header fields and rebuilds the
 * entryentity grid from the second JSON list. On save, getJsonStringMap turns the header into a
 * map and the grid rows become name/value/description maps. saveOrUpdateParam then writes both
 * strings, as an UPDATE when the row exists or an INSERT when it does not. Saving finally drops
 * mscon_param from the mscon app cache.
 */
package kd.conc.conbs.formplugin.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.BusinessAppCache;
import kd.bos.entity.cache.IBusinessAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <br></br>合同相关参数配置
 */

public class ParamConfigPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ParamConfigPlugin.class);


    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
        // Toolbar clicks from toolbarap reach itemClick only through this registration; without it
        // neither save nor refresh would react.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the save and refresh items are handled, and any other item key does nothing. Save
        // shows no notification, while refresh reports success after reloading.
        switch (evt.getItemKey()) {
            case "save":
                save();
                break;
            case "refresh":
                load();
                this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "ParamConfigPlugin_0", "conc-conbs", new Object[0]));
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // A new form starts with default values, so the stored settings are read over them each
        // time the form's data is created.
        load();
    }

    private void load(){
        IDataModel model = getModel();
        String sql = "select fappparam_tag,fcusparam_tag from t_mscon_configinfo where fid = 0";
        // If several rows match, each overwrites the same two keys and the last row wins; with no
        // row the map stays empty.
        Map<String, String> map = DB.query(new DBRoute("scm"), sql, null, resultSet -> {
            HashMap<String, String> resultMap = new HashMap<>(2);
            while(resultSet.next()){
                resultMap.put("appparam", resultSet.getString("fappparam_tag"));
                resultMap.put("cusparam", resultSet.getString("fcusparam_tag"));
            }
            return resultMap;
        });
        // With no stored row the form keeps its defaults and updateView is not called.
        if(null == map || map.isEmpty()){
            return;
        }
        String appparam = map.get("appparam");
        if(appparam != null && !appparam.isEmpty()){
            Map<String, Object> appparamMap = SerializationUtils.fromJsonString(appparam, Map.class);
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(getModel().getDataEntity().getDynamicObjectType());
            // These are the same binder and serializer settings getJsonStringMap uses:
            // non-database properties are included and complex properties are skipped. Keys
            // written on save therefore map back onto the same fields.
            binder.setOnlyDbProperty(false);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            jser.setSerializeComplexProperty(false);
            jser.deserializeFromMap(appparamMap, model.getDataEntity());
        }
        String cusparam = map.get("cusparam");
        if(cusparam != null && !cusparam.isEmpty()){
            List<?> customParameterList = SerializationUtils.fromJsonStringToList(cusparam, Map.class);
            List<Map> customParameters = (List<Map>)customParameterList;
            // Existing grid rows are cleared first so that a refresh replaces the stored rows
            // instead of appending them again.
            model.deleteEntryData("entryentity");
            customParameters.forEach(parameter ->{
                int rowId = model.createNewEntryRow("entryentity");
                // Each stored map supplies the three cell values for its new row; a key missing
                // from the map passes null for that cell.
                model.setValue("parmname", parameter.get("parmname"), rowId);
                model.setValue("parmvalue", parameter.get("parmvalue"), rowId);
                model.setValue("description", parameter.get("description"), rowId);
            });
        }
        // Pushes the model changes made above to the client view.
        this.getView().updateView();
    }

    private void save(){
        DynamicObject dataEntity = getModel().getDataEntity();
        Map<String, Object> jsonStringMap = getJsonStringMap(dataEntity);
        String appparam = SerializationUtils.toJsonString(jsonStringMap);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // The three keys must match the ones load reads back. An empty grid serializes to an empty
        // JSON list, which load later turns into a cleared grid with no rows.
        List<Map<String,String>> entryList = entryEntity.stream().map(row -> {
            Map<String, String> entryMap = new HashMap<>(4);
            entryMap.put("parmname", row.getString("parmname"));
            entryMap.put("parmvalue", row.getString("parmvalue"));
            entryMap.put("description", row.getString("description"));
            return entryMap;
        }).collect(Collectors.toList());
        String cusparam = SerializationUtils.toJsonString(entryList);
        String sql = "select fappparam_tag,fcusparam_tag from t_mscon_configinfo where fid = 0";
        // The row is re-read only to choose between UPDATE and INSERT; its stored values are not
        // otherwise used.
        Map<String, String> map = DB.query(new DBRoute("scm"), sql, null, resultSet -> {
            HashMap<String, String> resultMap = new HashMap<>(2);
            while(resultSet.next()){
                resultMap.put("appparam", resultSet.getString("fappparam_tag"));
                resultMap.put("cusparam", resultSet.getString("fcusparam_tag"));
            }
            return resultMap;
        });
        List<SqlParameter> params = new ArrayList<>(2);
        if(map != null && !map.isEmpty()){
            sql = "UPDATE t_mscon_configinfo SET fappparam_tag=? , fcusparam_tag=? WHERE FID = 0 ";
            params.add(new SqlParameter(":fappparam_tag", 12, appparam));
            params.add(new SqlParameter(":fcusparam_tag", 12, cusparam));
            saveOrUpdateParam(params, sql, true);
        }else{
            sql = "INSERT INTO t_mscon_configinfo (FID, fappparam_tag,fcusparam_tag) VALUES (0, ?, ?)";
            params.add(new SqlParameter(":fappparam_tag", 12, appparam));
            params.add(new SqlParameter(":fcusparam_tag", 12, cusparam));
            saveOrUpdateParam(params, sql, false);
        }
        //清除缓存
        IBusinessAppCache cache = BusinessAppCache.get("mscon");
        // The cached map is removed only when present and non-empty, so a later lookup of
        // mscon_param finds no copy of the previous settings.
        Map<String, String> cacheMap = cache.get("mscon_param", Map.class);
        if (cacheMap != null && !cacheMap.isEmpty()) {
            cache.remove("mscon_param");
        }
    }


    /**
     * Serializes the header entity to JSON text and parses it back into a map, then adds keys the
     * serializer left out. A boolean field with a default and no value gets its default, so a true
     * default is stored as true. A combo or text field with a default and no value gets a key
     * holding an explicit null.
     */
    private Map<String, Object> getJsonStringMap(DynamicObject dataEntity){
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setSerializeComplexProperty(false);
        String jsonString = jser.serializeToString(dataEntity,null);
        Map<String, Object> jsonStringMap = SerializationUtils.fromJsonString(jsonString, Map.class);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        for(IDataEntityProperty property : properties){
            if(property instanceof BooleanProp && ((BooleanProp) property).getDefValue() != null &&
                    (jsonStringMap.get(property.getName()) == null)){
                if((Boolean) ((BooleanProp) property).getDefValue()) {
                    jsonStringMap.put(property.getName(), true);
                } else {
                    jsonStringMap.put(property.getName(), false);
                }
            }
            if((property instanceof ComboProp || property instanceof TextProp)
                    && (property instanceof FieldProp && ((FieldProp) property).getDefValue() != null)
                    && (jsonStringMap.get(property.getName()) == null)){
                jsonStringMap.put(property.getName(), null);
            }
        }
        return jsonStringMap;
    }

    /**
     * isUpdate picks DB.update for the UPDATE statement and DB.execute for the INSERT. The
     * parameter array keeps list order, appparam then cusparam, and try-with-resources closes the
     * TXHandle from TX.requiresNew whether the call returns or throws.
     */
    private void saveOrUpdateParam(List<SqlParameter> params, String sql, boolean isUpdate){
        try(final TXHandle tx = TX.requiresNew()){
            if(isUpdate) {
                DB.update(new DBRoute("scm"), sql, params.toArray(new SqlParameter[params.size()]));
            } else {
                DB.execute(new DBRoute("scm"), sql, params.toArray(new SqlParameter[params.size()]));
            }
        }
    }

}
