/*
 * One node in a tree of compared fields: fields lists the field keys checked at this level,
 * currentApKey names the entry collection read from the parent object, and nextLeves holds the
 * child levels, added through the returned list.
 */
package kd.conc.conbs.business.change.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于log日志显示的分页以及单据的分录索引
 */
public class LevelFieldsInfo {

	private String parentApKey;
	private String currentApKey;
	private List<String> fields = new ArrayList<>();
	private List<LevelFieldsInfo> nextLeves = new ArrayList<>();
	

	public String getParentApKey() {
		return parentApKey;
	}

	public String getCurrentApKey() {
		return currentApKey;
	}

	public List<String> getFields() {
		return fields;
	}

	public List<LevelFieldsInfo> getNextLeves() {
		return nextLeves;
	}

	public void setParentApKey(String parentApKey) {
		this.parentApKey = parentApKey;
	}

	public void setCurrentApKey(String currentApKey) {
		this.currentApKey = currentApKey;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}


}
