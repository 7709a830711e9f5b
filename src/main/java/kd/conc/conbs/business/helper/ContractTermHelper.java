/*
 * Reads contract terms and a user's collected terms from the mscon_term and mscon_term_collect
 * entities through cached loads, filters them in memory, and turns them into JSON for a caller.
 * getContractTermJsonData is the main path: it merges terms bound to the given contract type with
 * terms bound to no type into "all", then filters the user's collect records into "collect". Both
 * lists share the shape built by buildContractTermData. The methods are static and share no state.
 * The save and delete methods for collect records stand apart from the read path, as does the
 * status reader that works on a data model.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

public class ContractTermHelper {


    /**
     * Loads the audited, enabled contract terms bound to the given contract type.
     */
    public static Map<Object, DynamicObject> getContractTermByContractId(long contractTypeId) {
        // A term bound to several contract types matches when any one of its bound entries equals
        // the id; status "C" and enable "1" are text codes matched exactly.
        QFilter filter = new QFilter("mulbasedatafield.fbasedataid", "=", contractTypeId)
                .and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadFromCache("mscon_term", "id,name,number,enable,status,termcontent,description,group", new QFilter[]{filter});
    }

    /**
     * Loads the audited, enabled contract terms that are bound to no contract type.
     */
    public static Map<Object, DynamicObject> queryAllContractTermWithNoConType() {
        QFilter filter = new QFilter("status", "=", "C")
                .and(new QFilter("enable", "=", "1"));
        // No contract type condition is set, so every audited, enabled term loads;
        // mulbasedatafield is selected because the loop below needs each term's bindings.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mscon_term", "id,name,number,enable,status,termcontent,description,group,mulbasedatafield", new QFilter[]{filter});
        // An empty map rather than null is returned on no data, so getContractTermJsonData can
        // stream its entrySet without a null check.
        Map<Object, DynamicObject> datas = new HashMap<>(0);
        if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()) {
            return datas;
        }
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject contractTerm = entry.getValue();
            DynamicObjectCollection collection = contractTerm.getDynamicObjectCollection("mulbasedatafield");
            // A term with at least one bound type is skipped; only a null or empty binding
            // collection counts as unbound.
            if (collection != null && !collection.isEmpty()) {
                continue;
            }
            datas.put(entry.getKey(), contractTerm);
        }
        return datas;
    }

    /**
     * Loads the term collect records of the given user.
     */
    public static Map<Object, DynamicObject> getContractTermByUserCollect(long userId){
        QFilter filter = new QFilter("user", "=", userId);
        return BusinessDataServiceHelper.loadFromCache("mscon_term_collect", "id,billno,billstatus,mscontermid,user", new QFilter[]{filter});
    }

    /**
     * Loads the term collect records of the given user whose term is bound to the given contract type.
     */
    public static Map<Object, DynamicObject> getContractTermByUserCollect(long userId, long contractTypeId) {
        QFilter filter = new QFilter("user", "=", userId);
        // All of the user's collect records are loaded and matched to the contract type in memory.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mscon_term_collect", "id,billno,billstatus,mscontermid,user", new QFilter[]{filter});
        Map<Object, DynamicObject> filterMap = new HashMap<>(0);
        if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()) {
            return filterMap;
        }
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject termCollect = entry.getValue();
            DynamicObject contractTerm = termCollect.getDynamicObject("mscontermid");
            if (contractTerm == null) {
                continue;
            }
            // contract types the term is bound to
            DynamicObjectCollection collection = contractTerm.getDynamicObjectCollection("mulbasedatafield");
            if (collection == null || collection.isEmpty()) {
                continue;
            }
            // Each binding entry is compared with the requested type. If several entries match,
            // the same key is put again, so a record appears once.
            for (DynamicObject conType : collection) {
                DynamicObject msconType = conType.getDynamicObject("fbasedataid");
                // The primary key is unboxed as a Long to compare with the long parameter.
                long conTypeId = (Long) msconType.getPkValue();
                if (conTypeId == contractTypeId) {
                    filterMap.put(entry.getKey(), termCollect);
                }
            }
        }
        return filterMap;
    }

    /**
     * Builds the term data for the given contract type and user.
     *
     * @return key "all" holds the available terms, key "collect" the user's collected terms
     */
    public static JSONObject getContractTermJsonData (long contractTypeId, long userId){

        Map<Object, DynamicObject> conTypeTermMap = getContractTermByContractId(contractTypeId);
        // Unlike the terms for "all", these collect records are already narrowed to the contract
        // type.
        Map<Object, DynamicObject> collectTermMap = getContractTermByUserCollect(userId, contractTypeId);

        JSONObject jsonObject = new JSONObject();

        Map<Object, DynamicObject> noConTypeTermMap = queryAllContractTermWithNoConType();
        // merge both term maps, keeping the first entry on duplicate ids
        Map<String, DynamicObject> mergedMap = Stream.concat(conTypeTermMap.entrySet().stream(), noConTypeTermMap.entrySet().stream())
                .collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()),
                        Map.Entry::getValue,
                        (e1, e2) -> e1));
        // When neither query finds a term, the "all" key is left out instead of holding an empty
        // list. Because toMap gathers into a HashMap, the order of "all" follows hash iteration,
        // not load order. For example, type-bound ids 1 and 2 plus unbound id 3 give three
        // entries.
        if (mergedMap != null && !mergedMap.isEmpty()) {
            List<JSONObject> allTermJson = transformToJson(mergedMap);
            jsonObject.put("all", allTermJson);
        }
        // With no collect records for this type, "collect" is absent. Otherwise it is always
        // present, even as an empty list when every record is filtered out below.
        if (collectTermMap == null || collectTermMap.isEmpty()) {
            return jsonObject;
        }
        List<JSONObject> collectTerms = new ArrayList<>(0);
        for (Map.Entry<Object, DynamicObject> entry : collectTermMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            DynamicObject contractTerm = dynamicObject.getDynamicObject("mscontermid");
            if (contractTerm == null) {
                continue;
            }
            // A term that was disabled or is no longer audited after the user collected it is
            // hidden here, though its collect record still exists.
            String enable = contractTerm.getString("enable");
            String status = contractTerm.getString("status");
            // only enabled, audited terms are returned
            if ("0".equalsIgnoreCase(enable) || !"C".equalsIgnoreCase(status)) {
                continue;
            }
            JSONObject term = buildContractTermData(contractTerm);
            collectTerms.add(term);
        }
        jsonObject.put("collect", collectTerms);
        return jsonObject;
    }

    /**
     * Map keys are discarded; each value is shaped by buildContractTermData.
     */
    private static List<JSONObject> transformToJson(Map<String, DynamicObject> dynamicObjects) {
        return dynamicObjects.entrySet().stream()
                .map(new Function<Map.Entry<String, DynamicObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Map.Entry<String, DynamicObject> objectDynamicObjectEntry) {
                        DynamicObject dynamicObject = objectDynamicObjectEntry.getValue();
                        return buildContractTermData(dynamicObject);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Both the "all" and "collect" lists use this shape, so a client can handle their items the
     * same way; the primary key is turned into a string.
     */
    private static JSONObject buildContractTermData(DynamicObject dynamicObject) {
        JSONObject term = new JSONObject();
        term.put("id", String.valueOf(dynamicObject.getPkValue()));
        term.put("name", dynamicObject.getString("name"));
        term.put("number", dynamicObject.getString("number"));
        // The text value "1" or "0" is copied as is, the same form the query filters use for enable.
        term.put("enable", dynamicObject.getString("enable"));
        term.put("status", dynamicObject.getString("status"));
        term.put("termcontent", dynamicObject.getString("termcontent"));
        term.put("description", dynamicObject.getString("description"));
        DynamicObject group = dynamicObject.getDynamicObject("group");
        // Without a group, the "group" key is left out rather than set to null.
        if (group != null) {
            JSONObject groupJson = new JSONObject();
            groupJson.put("name", group.getString("name"));
            groupJson.put("number", group.getString("number"));
            term.put("group", groupJson);
        }
        return term;
    }



    /**
     * Saves a collect record of the term for the user.
     */
    public static void collectContractTerm(long userId, long contractTermId) {
        // No existing record is checked for, so collecting the same term twice stores two records;
        // unCollectContractTerm removes all of them at once.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mscon_term_collect");
        dynamicObject.set("mscontermid",contractTermId);
        dynamicObject.set("user", userId);
        // The bill number is "TKSC-" followed by a 14-digit year-to-second stamp, so two saves
        // within the same second get the same number.
        dynamicObject.set("billno", String.format("TKSC-%s", DateFormatUtils.format(new Date(), "yyyyMMddHHmmss")));
        // Status "C" is set directly, the same code the term queries treat as audited.
        dynamicObject.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Deletes the user's collect records of the term.
     */
    public static void unCollectContractTerm(long userId, long contractTermId) {
        QFilter filter = new QFilter("user", "=", userId)
                .and("mscontermid", "=", contractTermId);
        // The filter matches every collect record of this user and term, so any duplicates are
        // deleted together.
        DeleteServiceHelper.delete("mscon_term_collect", new QFilter[] {filter},1);
    }

    /**
     * Builds the bill status and contract status data of the model.
     */
    public static JSONObject getConStatusData(IDataModel model){
        JSONObject statusData;
        // The contract status base data supplies the number and name, and the bill status is read
        // from the same data entity.
        DynamicObject conStatusBd = model.getDataEntity(true).getDynamicObject("contstatus");

        String number = conStatusBd.getString("number");

        String name = conStatusBd.getString("name");

        String billstatus = model.getDataEntity(true).getString("billstatus");

        statusData = new JSONObject();
        statusData.put("billstatus", billstatus);

        // The contract status is nested under "constatus", while the bill status stays a plain
        // string at the top level.
        JSONObject constatus = new JSONObject();
        constatus.put("number", number);
        constatus.put("name", name);
        statusData.put("constatus", constatus);
        return statusData;
    }
}
