/*
 * Loads records of an entity by id, lets a FieldConvertService rewrite their fields, and saves
 * them. rollBack runs the service's reverse step on records the caller has already loaded, then
 * saves them. Both methods return without saving when the input is null or empty.
 */
package kd.conc.conbs.business.helper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.business.service.fieldconvert.FieldConvertService;

public class FieldConvertServiceHelper {


    /**
     * Only the id and the properties the service reports are loaded, so the conversion sees just
     * those fields. If the service reports no properties, nothing is loaded or saved. The service
     * is built from convertEntityKey, while records are loaded from entityKey.
     */
    public static void convert(Set<Long> sourceIds, String entityKey, String convertEntityKey, String convertKey) {
        if (sourceIds == null || sourceIds.isEmpty()){
            return;
        }
        FieldConvertService service = new FieldConvertService(convertEntityKey, convertKey);

        List<String> prepareProperties = service.getPrepareProperties();
        if (prepareProperties.isEmpty()){
            return ;
        }

        QFilter filter = new QFilter("id", "in", sourceIds);

        DynamicObject[] loadData = BusinessDataServiceHelper.load(entityKey, "id," + String.join(",", prepareProperties), filter.toArray());
        if (loadData == null || loadData.length == 0) {
            return;
        }

        service.convert(loadData);

        // Saving happens only after every loaded record has been converted, so all records are
        // written in one call.
        SaveServiceHelper.save(loadData);
    }

    public static void rollBack(List<DynamicObject> dataEntities, String entityKey, String convertKey) {
        if (dataEntities == null || dataEntities.isEmpty()){
            return;
        }

        FieldConvertService service = new FieldConvertService(entityKey, convertKey);
        service.rollBack(dataEntities);

        SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
    }

}
