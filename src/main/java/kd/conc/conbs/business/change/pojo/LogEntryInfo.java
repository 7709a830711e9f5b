/*
 * One logged change of a single field on a bill head or entry row, set through the constructors
 * and read back through getters. The seven-argument constructor leaves version null until
 * setVersion is called.
 */
package kd.conc.conbs.business.change.pojo;

/**
 * 从变更单Data查的数据
 */
public class LogEntryInfo {

	/**
	 * 发起之前源单据数据行id
	 */
    private String rowid;
    /**
     * 单据id
     */
    private String parentid;
    /**
     * 字段所属分录key 或体单据key
     */
    private String entryKey;
    /**
     * 字段key
     */
    private String fieldkey;
    /**
     * 变更前单值
     */
    private String beforeValue;
    /**
     * 变更后单值
     */
    private String afterValue;
    /**
     * 变更类型
     */
    private String changetype;
    /**
     * 版本号
     */
    private String version;

    
	/**
	 * In the revision comparator the row id is empty for head fields. beforeValue is null for
	 * additions and afterValue is null for cancellations. A blank field key with empty values
	 * marks an entry row whose child rows changed.
	 */
	public LogEntryInfo(String rowid, String parentid, String entryKey, String fieldkey, String beforeValue,
			String afterValue, String changetype) {
		super();
		this.rowid = rowid;
		this.parentid = parentid;
		this.entryKey = entryKey;
		this.fieldkey = fieldkey;
		this.beforeValue = beforeValue;
		this.afterValue = afterValue;
		this.changetype = changetype;
	}

	/**
	 * Same assignments as the seven-argument constructor, with the version stored as well.
	 */
	public LogEntryInfo(String rowid, String parentid, String entryKey, String fieldkey, String beforeValue,
			String afterValue, String changetype, String version) {
		super();
		this.rowid = rowid;
		this.parentid = parentid;
		this.entryKey = entryKey;
		this.fieldkey = fieldkey;
		this.beforeValue = beforeValue;
		this.afterValue = afterValue;
		this.changetype = changetype;
		this.version = version;
	}

	public String getRowid() {
		return rowid;
	}

	public String getParentid() {
		return parentid;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public String getFieldkey() {
		return fieldkey;
	}

	public String getChangetype() {
		return changetype;
	}

	public void setRowid(String rowid) {
		this.rowid = rowid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public void setFieldkey(String fieldkey) {
		this.fieldkey = fieldkey;
	}

	public void setChangetype(String changetype) {
		this.changetype = changetype;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * When the revision comparator produces these, the before and after values are shortened
	 * display text, not raw field values.
	 */
	public String getBeforeValue() {
		return beforeValue;
	}

	public String getAfterValue() {
		return afterValue;
	}

	public void setBeforeValue(String beforeValue) {
		this.beforeValue = beforeValue;
	}

	public void setAfterValue(String afterValue) {
		this.afterValue = afterValue;
	}

}
