// Stand-in for the platform's data model of an open form: the record it edits and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setItemValueByID(String key, Object id);

    Object createNewData();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int rowIndex);

    int[] appendEntryRow(String entryKey, int rowIndex, int rowCount);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    void putContextVariable(String key, Object value);

    Object getContextVariable(String key);

    void removeContextVariable(String key);
}
