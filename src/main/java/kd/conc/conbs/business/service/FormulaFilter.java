/*
 * Decides whether a single entry row passes a user-defined filter formula. The entity-number
 * overload loads the main entity type from metadata and hands off to the type overload. That
 * overload binds a row data model to the row and reads every variable the formula names from the
 * row, reducing each value to a plain scalar. It then builds the formula's functions against the
 * same row context and runs everything through the Excel formula engine.
 */
package kd.conc.conbs.business.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.conc.conbs.business.helper.DynamicObjectHelper;

public class FormulaFilter {

    /**
     * 执行用户自定义的过滤公式，实体编码为空时返回false
     *
     * @param entityNumber  实体编码
     * @param entryObj      分录对象
     * @param filterFormula 过滤公式
     * @return 是否满足过滤公式
     */
    public static final boolean filter(String entityNumber, DynamicObject entryObj, String filterFormula) {
        // A blank entity number rejects the row before any metadata is loaded.
        if (StringUtils.isBlank(entityNumber)) {
            return false;
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        return filter(mainEntityType, entryObj, filterFormula);
    }


    /**
     * 执行用户自定义的过滤公式，公式为空时返回true
     *
     * @param mainEntityType 主实体类型
     * @param entryObj       分录对象
     * @param filterFormula  过滤公式
     * @return 是否满足过滤公式
     */
    public static boolean filter(MainEntityType mainEntityType, DynamicObject entryObj, String filterFormula) {
        // A blank formula means no restriction, so every row passes and entryObj is not read at
        // all.
        if (StringUtils.isBlank(filterFormula)) {
            return true;
        }
        String entryName = entryObj.getDataEntityType().getName();
        // The model is keyed by the entry's own entity name, so formula fields resolve relative to
        // that entry under the main type.
        RowDataModel rowDataModel = new RowDataModel(entryName, mainEntityType);
        rowDataModel.setRowContext(entryObj);
        ExpressionParameter expressionParameter = new ExpressionParameter(filterFormula, rowDataModel);
        Set<String> vars = expressionParameter.getBOSExpression().getVars();
        Map<String, Object> params = new HashMap<>(vars.size());
        for (String var : vars) {
            // 行过滤，变量只获取第一个值
            Object val = DynamicObjectHelper.getPropValue(mainEntityType, entryObj, var);
            // A multi-valued property is cut to its first element, while an empty array is passed
            // on unchanged.
            if (val instanceof Object[] && ((Object[]) val).length != 0) {
                val = ((Object[]) val)[0];
            }
            // Localized text becomes its current-locale value and a referenced object becomes its
            // primary key, so the engine only compares plain values.
            if (val instanceof OrmLocaleValue) {
                val = ((OrmLocaleValue) val).getLocaleValue();
            } else if (val instanceof DynamicObject) {
                val = ((DynamicObject) val).getPkValue();
            }
            params.put(var, val);
        }
        Set<String> funcs = expressionParameter.getBOSExpression().getFuncs();
        // Functions share a context built on the same rowDataModel, so they see the same row as
        // the variables.
        BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, FunctionManage.get(),
                new BOSExpressionContext(rowDataModel));
        // The engine's result is unboxed as a boolean, so the formula must evaluate to a boolean
        // value.
        return (boolean) FormulaEngine.execExcelFormula(filterFormula, params, (UDFunction[]) (Object) functions);
    }

}
