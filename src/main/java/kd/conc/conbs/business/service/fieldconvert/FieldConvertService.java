/*
 * Entry point for field conversion by entity name and convert key; the constructor builds a
 * context and an engine, which loads the rules at once. convertAndSave records the entities,
 * converts them in memory and saves only those whose keys the result lists as successful. convert
 * and rollBack change entities without saving.
 */
package kd.conc.conbs.business.service.fieldconvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FieldConvertService {

    private static final Log log = LogFactory.getLog(FieldConvertService.class);

    private final FieldConvertContext context;
    private final FieldConvertEngine engine;

    /**
     * 是否有规则
     * @return 是否有转换规则
     */
    public boolean hasRule(){
        DynamicObject[] rules = context.getRules();
        return rules != null && rules.length > 0;
    }

    /**
     * 转换
     * @param entity 实体
     */
    public void convert(DynamicObject... entity){
        // The result is left in the context, not returned.
        engine.convert(entity);
    }

    public void rollBack(List<DynamicObject> entities){
        engine.rollBack(entities);
    }

    public void convertAndSave(DynamicObject... entity){
        // 保存时从上下文取待保存的实体
        this.context.setEntities(entity == null ? new ArrayList<>() : Arrays.asList(entity));
        // Entities were recorded first so save can find them; a null array becomes an empty list.
        convert(entity);
        save();
    }

    public FieldConvertService(String entityName, String convertKey){
        log.info("状态转换初始化：entityName=" +entityName+ ",convertKey="+convertKey);
        this.context = new FieldConvertContext(entityName, convertKey);
        this.engine = new FieldConvertEngine(context);
    }

    public List<String> getPrepareProperties(){
        return engine.getEntityFields();
    }

    private void save(){
        List<DynamicObject> entities = this.context.getEntities();
        // After convert the result is never null. A failure has null keys, and then nothing is
        // saved.
        Set<Long> successPkIds = this.context.getResult().getSuccessPkIds();
        if(entities == null || successPkIds == null){
            return;
        }

        List<DynamicObject> toSaveEntities = new ArrayList<>(entities.size());
        for(DynamicObject entity : entities){
            // Only entities from this call whose Long keys are in the success set are saved.
            if(successPkIds.contains((Long)entity.getPkValue())){
                toSaveEntities.add(entity);
            }
        }

        SaveServiceHelper.save(toSaveEntities.toArray(new DynamicObject[0]));
    }
}
