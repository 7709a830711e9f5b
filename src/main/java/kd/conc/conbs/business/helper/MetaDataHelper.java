/*
 * Builds a field tree from an entity's metadata and uses it to produce readable captions. The tree
 * holds physical fields only, with no primary key and no attachment or picture fields. buildTree
 * returns the tree opened at its root. getEntryTableHead asks buildFullCaption for each table
 * field. buildFullCaption builds the tree, picks the top node for the field's level, and lets the
 * recursive getFullText join captions from that top node down, separated by dots. Two standalone
 * lookups also load a form's runtime metadata and an entity's localized display name.
 */
package kd.conc.conbs.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class MetaDataHelper {

	public static TreeNode buildTree(String entityNumber) {
		if (StringUtils.isNotEmpty(entityNumber)) {
			MainEntityType meta = MetadataServiceHelper.getDataEntityType(entityNumber);
			TreeNode srcBillNode = getEntityTreeNode(meta);
			srcBillNode.setIsOpened(true);

			return srcBillNode;
		} else {
			// An empty entity number yields null.
			return null;
		}
	}

	/**
	 *
	 * @param entityType
	 *            单据表头以及分录字段
	 * @param entryFields
	 *            只包括分录字段
	 * @return 表头行，首列为序号
	 */
	public static String[] getEntryTableHead(BillEntityType entityType, List<String> entryFields) {
		if (entityType == null || entryFields == null || entryFields.size() == 0) {
			return null;
		}
		int columnNumber = entryFields.size();
		// Adds one extra column for the sequence-number caption at index 0. For example, three
		// table fields give a header row of length 4.
		String[] headRow = new String[columnNumber + 1];
		headRow[0] = ResManager.loadKDString("序号", "MetaDataHelper_0", "conc-conbs", new Object[0]);
		for (int i = 0; i < entryFields.size(); i++) {
			String entryField = entryFields.get(i);
			// buildFullCaption rebuilds the whole entity tree on each call, so N columns build it
			// N times.
			headRow[i + 1] = buildFullCaption(entityType, entryField);
		}
		return headRow;

	}

	public static String buildFullCaption(MainEntityType mainEntityType, String fullPropKey) {
		String caption = "";
		// The tree is built even when the key is empty, in which case an empty caption is
		// returned.
		TreeNode nodes = getEntityTreeNode(mainEntityType);
		if (StringUtils.isNotEmpty(fullPropKey)) {
			String rootField = fullPropKey;
			if (rootField.contains(".")) {
				// For a cascaded key such as "customer.name", only the root "customer" is looked
				// up as a property, but the full key is still used to find the tree node.
				String[] split = rootField.split("\\.");//级联字段
				rootField = split[0];
			}
			IDataEntityProperty property = mainEntityType.findProperty(rootField);
			if (property != null) {
				IDataEntityType parent = property.getParent();
				// A header field whose parent is the main entity stops at "billhead". An EntryProp
				// itself, or a field inside a table, stops at its parent entity's name.
				if (parent instanceof MainEntityType) {
					if (property instanceof EntryProp) {
						caption = getFullText(nodes, parent.getName(), fullPropKey);
					} else {
						caption = getFullText(nodes, "billhead", fullPropKey);
					}
				} else {
					caption = getFullText(nodes, parent.getName(), fullPropKey);
				}
			}
		}
		return caption;
	}

	public static FormMetadata getFormMetaData(String formNumber) {
		// 根据标识查找form
		String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
		// 加载form内容
		return (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
	}

	public static String getEntityDisplayName(String entityNumber) {
		if (entityNumber == null) {
			return "";
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		if (mainEntityType == null) {
			return "";
		}
		return mainEntityType.getDisplayName().getLocaleValue();
	}

	/**
	 * Climbs from curId to its parent and puts the parent's text in front with a dot, stopping
	 * before topNode. For example, a node "customer.name" under "customer" under "billhead", with
	 * top "billhead", gives "Customer.Name".
	 */
	private static String getFullText(TreeNode treeNode, String topNode, String curId) {
		String text = "";

		// 如果id空，或者treeId获取不到，返回空文本
		if (StringUtils.isNotEmpty(curId)) {
			TreeNode curNode = treeNode.getTreeNode(curId);
			if (curNode != null) {
				text = curNode.getText();
				// 如果当前节点已经是根节点
				if (curId.equals(topNode)) {
					return text;
				}
				// 父节点
				String parentId = curNode.getParentid();
				// Because the recursion stops before reaching topNode, the top node's caption is
				// never part of the result.
				if (!topNode.equals(parentId)) {
					String parentText = getFullText(treeNode, topNode, parentId);
					if (StringUtils.isNotEmpty(parentText)) {
						text = parentText + "." + text;
					}
				}
			}
		}
		return text;
	}

	private static TreeNode getEntityTreeNode(MainEntityType sourceMainType) {
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
		parameter.setOnlyPhysicsField(true);// 仅显示物理字段
		Set<Class<?>> forbiden = new HashSet<Class<?>>();
		forbiden.add(AttachmentProp.class);
		forbiden.add(PictureProp.class);
		// The same excluded set is applied both to direct fields and to the types that reference
		// fields point to.
		parameter.setIncludePKField(false);
		parameter.setForbidClassType(forbiden);
		parameter.setForbidRefPropFieldTypes(forbiden);// 引用字段是附件属性或图片，不显示
		return EntityParseHelper.buildBillTreeNodes(parameter);// 递归解析获取树节点
	}

}
