/*
 * Decides whether a form, given by its entity number, is a non-template form whose inheritance
 * path contains the metadata id of the "mscon_entitytpl_office" entity. It queries form metadata
 * on each call to decide this.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.common.utils.CommonUtils;

/**
 * 对当前实体进行操作校验
 *
 */
public class EntityCheckHelper {

    /**
     * Returns true only when the number is among the matched forms; an empty query result gives
     * false. Nothing is cached, so every call repeats both lookups.
     */
    public static Boolean isInheritOfficeFormTpl(String entityNumber) {

        List<String> entityIds = new ArrayList<String>();
        entityIds.add("mscon_entitytpl_office");

        List<String> idsByNumbers = MetadataDao.getIdsByNumbers(entityIds, MetaCategory.Entity);
        // ftlike matches the ids against each form's inheritpath, and the istemplate = false
        // condition drops template forms themselves.
        QFilter logEntityQFilter1 = QFilter.ftlike(idsByNumbers.toArray(new String[idsByNumbers.size()]),
                new String[]{"inheritpath"});
        QFilter logEntityQFilter2 = new QFilter("istemplate", "=", Boolean.FALSE);
        DynamicObjectCollection xbillLogEntityDyos = QueryServiceHelper.query("bos_formmeta", "number",
                new QFilter[]{logEntityQFilter1.and(logEntityQFilter2)});
        Set<String> ids = new HashSet<>();
        if (!CommonUtils.isNull(xbillLogEntityDyos)) {
            for (DynamicObject xbillLogDyo : xbillLogEntityDyos) {
                ids.add(xbillLogDyo.getString("number"));
            }
        }
        if (ids.size() > 0 && ids.contains(entityNumber)) {
            return true;
        }
        return false;
    }
}
