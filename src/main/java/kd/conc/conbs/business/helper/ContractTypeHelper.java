/*
 * Builds a tree of a form's controls, stores it as flat entry rows on a contract type record, and
 * reads those rows back as trees or lookup maps. getControlAp walks form metadata recursively and
 * keeps only shown field controls and the containers that hold them, each tagged with the
 * must-input flag from getMustInputFields. updateControlTree merges a new tree with the settings
 * already stored in the entry (must-input, hidden, display name, comment), then refreshTreeEntry
 * clears the entry and rewrites it depth-first, parents before children. The readers
 * (getFormTreeByType, copyHistoryControlSettings, treeEntryToTreeNode) attach a child only to a
 * parent row they have already seen, so they depend on that row order. Small accessors read flags
 * from a contract type, and treeEntryNodeMove reorders sibling nodes in a tree.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.pojo.ControlTreeNode;
import kd.conc.conbs.common.pojo.FormInfo;
import kd.conc.conbs.common.pojo.ViewStatus;

/**
 * 合同类型帮助类
 *
 */
public class ContractTypeHelper {

  /**
   * 获取form meta对象基础属性
   *
   * @param formNumber 表单编码
   * @return 控件树根节点
   */
  public static ControlTreeNode getFormMetaControlData(String formNumber) {
    // A null form number yields no tree at all; an empty string is not caught here and is passed
    // on to metadata loading.
    if (formNumber == null) {
      return null;
    }
    FormMetadata metadata = MetaDataHelper.getFormMetaData(formNumber);

    FormAp rootAp = (FormAp) metadata.getRootAp();

    // 获取必录/必填
    Map<String, Boolean> mustInputInfos = getMustInputFields(formNumber);
    // The root is given the parent id "0", which treeEntryToTreeNode treats as a root marker, just
    // as it treats an empty parent id.
    return getControlAp(rootAp, "0", mustInputInfos);
  }

  /**
   * 获取实体的必录字段信息
   * @param formNumber 实体编码
   * @return key=itemKey , value=mustInput
   */
  public static Map<String, Boolean> getMustInputFields(String formNumber) {
    // Only filter fields whose source property is a FieldProp, BasedataProp or MulBasedataProp get
    // an entry, so callers must treat an absent key as not required; an empty form number returns
    // the empty map.
    Map<String, Boolean> tagAndMustMap = new HashMap<>();
    if (StringUtils.isNotEmpty(formNumber)) {
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formNumber);
      EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
      GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(mainEntityType);
      getFilterFieldsParameter.setbCompatibleProductMode(false); // 设置不兼容产品化模式
      getFilterFieldsParameter.setNeedBasedataIdField(true); // 设置需要基础资料Id字段
      getFilterFieldsParameter.setNeedMulBasedataField(true); // 设置需要多选基础资料字段
      // The parameter asks for base-data id fields and multi-select base-data fields, so those
      // fields are also in the returned list and can carry a must-input flag.
      List<FilterField> filterFields = entityTypeUtil.getFilterFields(getFilterFieldsParameter);
      if (filterFields != null) {
        filterFields.forEach(field -> {
              IDataEntityProperty srcFieldProp = field.getSrcFieldProp();
              if (srcFieldProp instanceof FieldProp) {
                // Keys are source field keys; if two filter fields share one, the later put wins.
                tagAndMustMap.put(field.getSrcFieldKey(),
                     ((FieldProp) srcFieldProp).isMustInput());
              } else if (srcFieldProp instanceof BasedataProp) {
                tagAndMustMap.put(field.getSrcFieldKey(),
                     ((BasedataProp) srcFieldProp).isMustInput());
              } else if (srcFieldProp instanceof MulBasedataProp) {
                tagAndMustMap.put(field.getSrcFieldKey(),
                     ((MulBasedataProp) srcFieldProp).isMustInput());
              }
            }
        );
      }
    }
    return tagAndMustMap;
  }

  /**
   * 获取必录字段的控件唯一标识set
   *
   * @param formNumber 表单编码
   * @return set列表
   */
  public static Set<String> getMustInputItemIdSet(String formNumber) {
    // A null form number returns the empty set without loading any metadata.
    Set<String> mustInputItemIds = new HashSet<>(32);
    if (formNumber == null) {
      return mustInputItemIds;
    }
    Map<String, Boolean> mustInputFields = getMustInputFields(formNumber);
    FormMetadata runtimeMeta = MetaDataHelper.getFormMetaData(formNumber);
    for (ControlAp<?> controlAp : runtimeMeta.getItems()) {
      if (controlAp instanceof FieldAp) {
        // Boolean.TRUE.equals also covers keys missing from the map, which get returns as null;
        // the match is on the control key, but the set collects control ids.
        if (Boolean.TRUE.equals(mustInputFields.get(controlAp.getKey()))) {
          mustInputItemIds.add(controlAp.getId());
        }
      }
    }
    return mustInputItemIds;
  }

  /**
   * 获取表单的可见性信息
   *
   * @param formNumber   实体编码
   * @param viewStatus 当前单据状态
   * @return key= item-key value= visible
   */
  public static Map<String, Boolean> getFormVisibleInfo(String formNumber, int viewStatus) {
    FormMetadata runtimeMeta = MetaDataHelper.getFormMetaData(formNumber);
    List<ControlAp<?>> items = runtimeMeta.getItems();
    if (items == null) {
      // A form with no item list yields an empty map rather than null.
      return new HashMap<>(2);
    }
    Map<String, Boolean> visibleMap = new HashMap<>(items.size() << 1);
    for (ControlAp<?> item : items) {
      String visibleStatus = item.getVisible();
      // A control whose visible text is empty stays false in every status.
      Boolean visible = Boolean.FALSE;
      if (StringUtils.isNotEmpty(visibleStatus)) {
        // 根据单据状态构造视图状态，与控件的可见状态比对
        ViewStatus status = ViewStatus.valueOf(viewStatus);
        // This is a substring test on the upper-cased visible text, so a control is visible in
        // every status whose number appears anywhere in that text.
        if (status != null && visibleStatus.toUpperCase().contains(status.getNumber())) {
          visible = Boolean.TRUE;
        }
      }
      visibleMap.put(item.getKey(), visible);
    }
    return visibleMap;
  }

  /**
   * 获取表单的可见性信息
   *
   * @param formNumber   实体编码
   * @return key= item-key value= visible
   */
  public static Map<String, Boolean> getVisibleInfo(String formNumber) {
    // Unlike getFormVisibleInfo, only the control's invisible flag counts here, whatever the bill
    // status.
    Map<String, Boolean> visibleMap = new HashMap<>(8);
    FormMetadata runtimeMeta = MetaDataHelper
         .getFormMetaData(formNumber);
    List<ControlAp<?>> items = runtimeMeta.getItems();
    for (ControlAp<?> item : items) {
      boolean invisible = item.isInvisible();
      Boolean visible = Boolean.FALSE;
      if (!invisible) {
        visible = Boolean.TRUE;
      }
      visibleMap.put(item.getKey(), visible);
    }
    return visibleMap;
  }

  /**
   * 获取实体模板form信息
   *
   * @param view form view
   * @return 表单信息
   */
  public static FormInfo getEntityTplFormInfo(IFormView view) {
    FormInfo formInfo = new FormInfo();
    // Must-input flags are read by entity id, while visibility and captions are read by form id,
    // and the two ids can differ.
    String entityId = view.getEntityId();
    formInfo.setEntityId(entityId);
    String formId = view.getFormShowParameter().getFormId();
    formInfo.setFormId(formId);
    // 所有字段必录性信息
    Map<String, Boolean> mustInputFields = getMustInputFields(entityId);
    formInfo.setMustInputInfoMap(mustInputFields);
    // 所有字段可见性信息 visibleMap
    formInfo.setVisibleInfoMap(getFormVisibleInfo(formId,
         ((BillShowParameter) view.getFormShowParameter()).getBillStatus().getValue()));
    // 所有字段显示名称信息
    formInfo.setCaptionInfoMap(getFormCaptionInfo(formId));
    IDataModel model = view.getModel();
    DynamicObject dataEntity = model.getDataEntity();
    // 合同类型
    DynamicObject type = dataEntity.getDynamicObject("conttype");
    // Without a contract type on the record, the key and id node maps are never set on the result.
    if (type != null) {
      // The contract type's primary key is cast to Long before the stored tree is loaded from
      // cache.
      Map<String, Map<String, ControlTreeNode>> formTreeByType = getFormTreeByType((Long) type.getPkValue(), entityId);
      formInfo.setKeyNodeMap(formTreeByType.get("key"));
      formInfo.setIdNodeMap(formTreeByType.get("id"));
    }
    return formInfo;
  }

  /**
   * 获取合同类型是否合同评审
   * @param conType 合同类型
   * @return true/false
   */
  public static boolean enableReview(DynamicObject conType) {
    // A null type reads as false; otherwise the stored contreview flag decides.
    if (conType != null) {
      return conType.getBoolean("contreview");
    }
    return Boolean.FALSE;
  }

  /**
   * 获取合同类型是否归档
   * @param conType 合同类型
   * @return true/false
   */
  public static boolean enableFiling(DynamicObject conType) {
    // A null type reads as false; otherwise the stored archive flag decides.
    if (conType != null) {
      return conType.getBoolean("archive");
    }
    return Boolean.FALSE;
  }

  /**
   * 获取签署模式
   * @param conType 合同类型
   * @return 签署模式
   */
  public static String getSignModel(DynamicObject conType) {
    if (conType != null) {
      return conType.getString("signmodel");
    }
    return null;
  }

  /**
   * 更新合同实体控件权限信息
   *
   * @param dataEntity    合同类型
   * @param conEntityInfo 当前合同实体的控件权限
   */
  public static void updateControlInfo(DynamicObject dataEntity, ControlTreeNode conEntityInfo) {
    // Always writes to the treeentryentity entry, the same entry getFormTreeByType reads, with no
    // field prefix.
    updateControlTree(dataEntity, "treeentryentity", conEntityInfo);
  }

  /**
   * 更新控件树信息
   *
   * @param conType 合同类型
   * @param entryName 分录标识
   * @param formNumber 表单编码
   */
  public static void updateControlTree(DynamicObject conType, String entryName, String formNumber) {
    // A null form number gives a null tree, and updateControlTree then empties the entry.
    updateControlTree(conType, entryName, getFormMetaControlData(formNumber));
  }

  /**
   * 更新合同类型控件配置信息
   * @param conType 合同类型
   * @param entryName 控件
   * @param treeNodes 控件配置数据
   */
  public static void refreshTreeEntry(DynamicObject conType, String entryName, ControlTreeNode... treeNodes) {
    // The entry is cleared before writing, so afterwards it holds rows only for the given nodes; a
    // null array leaves it empty. Each top-level node is written with row parent 0.
    DynamicObjectCollection entry = conType.getDynamicObjectCollection(entryName);
    entry.clear();
    if (treeNodes != null) {
      for (ControlTreeNode treeNode : treeNodes) {
        updateTreeEntry(treeNode, 0, entry, "");
      }
    }
    // Sequence numbers are reassigned after the rewrite so they follow the new depth-first row
    // order.
    DynamicObjectHelper.updateEntrySeq(entry);
  }

  /**
   * 更新合同类型控件配置信息
   * @param conType 合同类型
   * @param entryName 控件
   * @param fieldPrefix 字段的前缀
   * @param treeNodes 控件配置数据
   */
  public static void refreshTreeEntry(DynamicObject conType, String entryName, String fieldPrefix, ControlTreeNode... treeNodes) {
    DynamicObjectCollection entry = conType.getDynamicObjectCollection(entryName);
    entry.clear();
    // This overload does not guard against a null array; updateControlTree with a prefix returns
    // early in that case.
    for (ControlTreeNode treeNode : treeNodes) {
      updateTreeEntry(treeNode, 0, entry, fieldPrefix);
    }
    DynamicObjectHelper.updateEntrySeq(entry);
  }

  /**
   * 获取契约类型关联的合同实体单据标识
   * @param conType 合同类型
   * @return 实体
   */
  public static String getContractEntityNumber(DynamicObject conType) {
    // A type with no category yields null; otherwise the category's entity number is read through
    // a dotted property path.
    DynamicObject category = conType.getDynamicObject("category");
    if (category == null) {
      return null;
    }
    return category.getString("entity.number");
  }

  /**
   * 获取合同类型对应的履约实体
   *
   * @param conType 合同类型
   * @return 履约实体
   */
  public static String getPerformEntityNumber(DynamicObject conType) {
    // Null is returned when there is no type, no perform type, or no perform entity.
    if (conType == null) {
      return null;
    }
    DynamicObject performType = conType.getDynamicObject("performtype");
    if (performType == null) {
      return null;
    }
    // 读取履约实体属性失败时，从缓存重新加载履约类型
    try {
      DynamicObject performEntity = performType.getDynamicObject("performentity");
      return performEntity == null ? null : performEntity.getString("number");
    } catch (Exception e) {
      performType = BusinessDataServiceHelper.loadSingleFromCache("mscon_performtype", "performentity.number",
          new QFilter[] {new QFilter("id", "=", performType.getPkValue())});
      // The reloaded object holds only the dotted property performentity.number, so the number is
      // read through that path.
      return performType == null ? null : performType.getString("performentity.number");
    }
  }

  /**
   * 获取合同类型的付款方向
   *
   * @param conType 合同类型
   * @return 付款方向
   */
  public static String getPayDirect(DynamicObject conType) {
    return conType == null ? null : conType.getString("paydirect");
  }

  /**
   * Invisible or hidden controls return null, and so do all their descendants. A container is kept
   * only if at least one child survives, and its children get the container's id as parent id.
   * Controls that are neither containers nor field controls also return null.
   */
  private static ControlTreeNode getControlAp(ControlAp<?> curControlAp, String pid, Map<String, Boolean> mustInputInfo) {
    boolean invisible = curControlAp.isInvisible();
    boolean hidden = curControlAp.isHidden();
    ControlTreeNode controlTreeNode = null;
    if (!invisible && !hidden) {
      if (curControlAp instanceof ContainerAp) {

        List<ControlTreeNode> subNodes = new ArrayList<>();
        List<ControlAp<?>> items = ((ContainerAp<?>) curControlAp).getItems();
        for (ControlAp<?> item : items) {
          ControlTreeNode subNode = getControlAp(item, curControlAp.getId(), mustInputInfo);
          // Every non-null node comes from buildControlInfo, which sets containsField to true, so
          // this keeps each child that was not dropped.
          if (subNode != null && subNode.containsField()) {
            // 只获取有字段属性的节点
            subNodes.add(subNode);
          }
        }
        if (!subNodes.isEmpty()) {
          // 有字段节点才记录，否则当成一个空壳
          controlTreeNode = buildControlInfo(curControlAp, pid, mustInputInfo);
          controlTreeNode.setItems(subNodes);
        }
      } else if (curControlAp instanceof FieldAp) {
        // 只获取有字段属性的节点
        controlTreeNode = buildControlInfo(curControlAp, pid, mustInputInfo);
      }
    }
    return controlTreeNode;
  }

  /**
   * Item type is the control's simple Java class name, which updateTreeEntry upper-cases when
   * storing.
   */
  private static ControlTreeNode buildControlInfo(ControlAp<?> curControlAp, String pid, Map<String, Boolean> mustInputInfos) {
    ControlTreeNode controlTreeNode = new ControlTreeNode();
    controlTreeNode.setItemId(curControlAp.getId());
    controlTreeNode.setItemPid(pid);
    String key = curControlAp.getKey();
    controlTreeNode.setItemKey(key);
    controlTreeNode.setItemName(curControlAp.getName());
    controlTreeNode.setItemType(curControlAp.getClass().getSimpleName());
    // 计算属性时判断是否有配置权限属性
    controlTreeNode.setHidden(StringUtils.isEmpty(curControlAp.getVisible()));
    controlTreeNode.setVisible(curControlAp.getVisible());
    // Keys missing from the must-input map default to false.
    controlTreeNode.setMustInput(mustInputInfos.getOrDefault(key, false));
    controlTreeNode.setContainsField(true);
    return controlTreeNode;
  }

  private static Map<String, Map<String, ControlTreeNode>> getFormTreeByType(Long conTypeId, String entityId) {
    String selectProperties = "id,category,treeentryentity.id,treeentryentity.itemid,treeentryentity.itempid"
        + ",treeentryentity.itemkey,treeentryentity.itemname,treeentryentity.displayname,"
        + "treeentryentity.itemtype,treeentryentity.hidden,treeentryentity.mustinput";
    // Only the id, category and control-entry columns are loaded, and they come from cache.
    DynamicObject conType = BusinessDataServiceHelper.loadSingleFromCache(conTypeId, "mscon_type", selectProperties);
    return getFormTreeByType(conType, entityId);
  }

  private static Map<String, Map<String, ControlTreeNode>> getFormTreeByType(DynamicObject type, String entityId) {
    // Only a null entity id is checked here; the id takes no other part in building the maps.
    if (entityId == null) {
      return null;
    }

    Map<String, Map<String, ControlTreeNode>> controlTreeMap = new HashMap<>();
    Map<String, ControlTreeNode> keyMap = new HashMap<>();
    Map<String, ControlTreeNode> idMap = new HashMap<>();
    controlTreeMap.put("key", keyMap);
    controlTreeMap.put("id", idMap);

    String controlEntryName = "treeentryentity";
    // Rows are read in stored order; the parent is looked up in idMap, so it is linked only if its
    // row came earlier.
    DynamicObjectCollection entry = type.getDynamicObjectCollection(controlEntryName);
    for (DynamicObject row : entry) {
      ControlTreeNode curNode = new ControlTreeNode();
      String itemId = row.getString("itemid");
      curNode.setItemId(itemId);
      String itemPid = row.getString("itempid");
      curNode.setItemPid(itemPid);
      String itemKey = row.getString("itemkey");
      curNode.setItemKey(itemKey);

      // Top-level rows carry parent id "0", which finds no parent here unless some row has item id
      // "0".
      ControlTreeNode parentItem = idMap.get(itemPid);

      curNode.setItemName(row.getLocaleString("itemname"));
      curNode.setDisplayName(row.getLocaleString("displayname"));

      curNode.setItemType(row.getString("itemtype"));
      curNode.setHidden(row.getBoolean("hidden"));
      curNode.setMustInput(row.getBoolean("mustinput"));
      // A row whose parent has not been seen yet is not linked, but it is still placed in both
      // maps.
      if (parentItem != null) {
        parentItem.addItem(curNode);
      }
      // If two rows share a key, the later row replaces the earlier one in keyMap, while both
      // remain linked into the tree.
      keyMap.put(itemKey, curNode);
      idMap.put(itemId, curNode);
    }
    return controlTreeMap;
  }

  /**
   * 获取表单的字段名称描述信息
   *
   * @param formNumber 实体编码
   * @return key= item-key value= caption
   */
  private static Map<String, String> getFormCaptionInfo(String formNumber) {
    FormMetadata runtimeMeta = MetaDataHelper.getFormMetaData(formNumber);
    List<ControlAp<?>> items = runtimeMeta.getItems();
    if (items == null) {
      return new HashMap<>(2);
    }
    Map<String, String> visibleMap = new HashMap<>(items.size() << 1);
    for (ControlAp<?> item : items) {
      // The caption is the control name's value in the current language, keyed by control key.
      visibleMap.put(item.getKey(), item.getName().getLocaleValue());
    }
    return visibleMap;
  }

  /**
   * 更新合同类型控件配置信息
   *
   * @param conType     合同类型
   * @param entryName   控件标识
   * @param controlData 当前控件数据，null为全部隐藏
   */
  public static void updateControlTree(DynamicObject conType, String entryName, ControlTreeNode controlData) {
    // With no new data, the history is empty, so the merge does nothing and the refresh clears the
    // entry. Otherwise the stored settings are read before refreshTreeEntry wipes the rows they
    // come from.
    Map<String, ControlTreeNode> curControlInfoMap = controlData == null ? Collections.emptyMap()
        : copyHistoryControlSettings(conType, entryName);

    // 更新历史记录数据
    updateInfo(curControlInfoMap, controlData);

    // 生成新的分录数据
    refreshTreeEntry(conType, entryName, controlData);
  }

  /**
   * 根据treeentry内容更新树描述
   *
   * @param conType 合同类型
   * @param entryName 分录标识
   * @param fieldPrefix 字段前缀
   * @param treeNodes 控件配置数据
   */
  public static void updateControlTree(DynamicObject conType, String entryName,
      String fieldPrefix, ControlTreeNode ... treeNodes) {
    // A null type or node array leaves the entry untouched.
    if (conType == null || treeNodes == null) {
      return;
    }
    // 获取当前记录
    DynamicObjectCollection entry = conType.getDynamicObjectCollection(entryName);
    // History is keyed by the prefixed item id column; Collectors.toMap throws
    // IllegalStateException if two rows share an item id.
    Map<String, ControlTreeNode> curControlInfoMap = treeEntryToTreeNodeMap(entry, fieldPrefix);
    // 循环记录对比更新
    for (ControlTreeNode treeNode : treeNodes) {
      // Each top-level node and its subtree are merged against the same history map before any row
      // is rewritten.
      updateInfo(curControlInfoMap, treeNode);
    }
    // 生成新的分录数据
    refreshTreeEntry(conType, entryName, fieldPrefix, treeNodes);
  }

  /**
   * 分录记录转TREE NODE MAP
   * @param entry 分录对象
   * @param fieldPrefix 字段前缀
   * @return key=itemId, value=节点
   */
  private static Map<String, ControlTreeNode> treeEntryToTreeNodeMap(DynamicObjectCollection entry,
      String fieldPrefix) {
    if (entry == null) {
      return null;
    }
    return entry.stream().collect(Collectors.toMap(
        row -> row.getString(fieldPrefix + "itemid"), row -> treeEntryRowToNode(row, fieldPrefix)));
  }

  /**
   * Nodes are matched to stored rows by item id. Must-input becomes the OR of the new and stored
   * flags; hidden holds only if the node is not must-input and either side was hidden. Display
   * name and comment are always taken from the stored row. For example, new (must=false,
   * hidden=false) with stored (must=true, hidden=true) gives must=true, then hidden=!true&&… =
   * false. Nodes with no stored row keep their own values.
   */
  private static void updateInfo(Map<String, ControlTreeNode> curControlInfoMap, ControlTreeNode controlData) {
    if (controlData == null) {
      return;
    }
    ControlTreeNode historyNodeInfo = curControlInfoMap.get(controlData.getItemId());
    if (historyNodeInfo != null) {
      controlData.setMustInput(controlData.isMustInput() || historyNodeInfo.isMustInput());
      controlData.setHidden(!controlData.isMustInput() && (controlData.isHidden() || historyNodeInfo.isHidden()));
      controlData.setDisplayName(historyNodeInfo.getDisplayName());
      controlData.setComment(historyNodeInfo.getComment());
    }

    List<ControlTreeNode> items = controlData.getItems();
    // Children are merged whether or not their parent had a stored row.
    if (items != null && items.size() > 0) {
      for (ControlTreeNode item : items) {
        updateInfo(curControlInfoMap, item);
      }
    }
  }

  /**
   * 获取旧的表单设置信息
   *
   * @param conType 合同类型
   * @param entryName 分录标识
   * @return key=itemId, value=节点
   */
  private static Map<String, ControlTreeNode> copyHistoryControlSettings(DynamicObject conType, String entryName) {
    // Reads unprefixed columns only, so it serves entries written with no field prefix.
    String fieldPrefix = "";
    DynamicObjectCollection entry = conType.getDynamicObjectCollection(entryName);
    Map<String, ControlTreeNode> curControlInfoMap = new HashMap<>();
    for (DynamicObject row : entry) {
      ControlTreeNode curEntryNode = treeEntryRowToNode(row, fieldPrefix);
      // A later row with the same item id replaces the earlier one, and the merge then sees the
      // later settings.
      curControlInfoMap.put(curEntryNode.getItemId(), curEntryNode);
      ControlTreeNode parentEntryNode = curControlInfoMap.get(curEntryNode.getItemPid());
      if (parentEntryNode != null) {
        parentEntryNode.addItem(curEntryNode);
      }
    }
    return curControlInfoMap;
  }

  /**
   * 更新类型control树
   *
   * @param treeNode 当前控件
   * @param pid 上级的id值
   * @param entry 分录
   * @param fieldPrefix 字段前缀
   */
  private static void updateTreeEntry(ControlTreeNode treeNode, Object pid, DynamicObjectCollection entry,
      String fieldPrefix) {
    // Rows are written depth-first in preorder, each parent before its children, which is the
    // order the tree readers need.
    if (treeNode == null) {
      return;
    }
    DynamicObject row = entry.addNew();
    DynamicObjectType dynamicObjectType = entry.getDynamicObjectType();
    // Each write takes a fresh long id, so row ids change on every refresh; children store that
    // new row id in pid, while itempid keeps the control id.
    long id = ORM.create().genLongId(dynamicObjectType);
    // A null prefix is treated as no prefix.
    if (fieldPrefix == null) {
      fieldPrefix = "";
    }
    row.set("id", id);
    row.set(fieldPrefix + "itemid", treeNode.getItemId());
    row.set(fieldPrefix + "itempid", treeNode.getItemPid());
    // The prefix names the field only; the stored key is the control's own key, which the tree
    // move looks rows up by.
    row.set(fieldPrefix + "itemkey", treeNode.getItemKey());
    ILocaleString name = treeNode.getItemName();
    if (name != null) {
      // 写入当前语言的名称
      row.set(fieldPrefix + "itemname", name.getLocaleValue());
    }
    row.set(fieldPrefix + "hidden", treeNode.isHidden());
    row.set(fieldPrefix + "mustinput", treeNode.isMustInput());
    row.set(fieldPrefix + "displayname", treeNode.getDisplayName());
    String itemtype = treeNode.getItemType();
    if (StringUtils.isNotEmpty(itemtype)) {
      // Stored item types are upper-case; an empty type is written as it is.
      itemtype = itemtype.toUpperCase();
    }
    row.set(fieldPrefix + "itemtype", itemtype);
    row.set(fieldPrefix + "comment", treeNode.getComment());
    // id and pid are never prefixed; they are the entry's own row columns.
    row.set("pid", pid);
    List<ControlTreeNode> childNodes = treeNode.getItems();
    if (childNodes != null && childNodes.size() > 0) {
      for (ControlTreeNode childNode : childNodes) {
        updateTreeEntry(childNode, id, entry, fieldPrefix);
      }
    }
  }

  /**
   * 是否被引用
   *
   * @param dataEntity 基础资料数据
   * @return true/false
   */
  public static boolean isRefrence(DynamicObject dataEntity) {
    // A null or zero primary key means the record was never saved, so it cannot be referenced.
    Long pkValue = (Long) dataEntity.getPkValue();
    if (pkValue == null || pkValue == 0) {
      return false;
    }
    BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
    // The record's entity type is cast to a base-data type before the reference check.
    BaseDataCheckRefrenceResult refrenceResult = checker.checkRef(
        (BasedataEntityType) dataEntity.getDataEntityType(), pkValue);
    return refrenceResult.isRefence();
  }

  /**
   * 移动树节点顺序，只能移动同一父节点的子节点
   *
   * @param rootNodeList 根节点集合
   * @param nodeId 查询的节点
   * @param distance 移动的距离，正数向后，负数向前，不能超出list可索引边界
   */
  public static void treeEntryNodeMove(List<ControlTreeNode> rootNodeList, String nodeId, int distance) {
    // An empty node id is a no-op. The search checks each root in turn: a matching root is moved
    // among the roots, otherwise the root's subtree is searched and the node is moved among its
    // parent's children.
    if (StringUtils.isEmpty(nodeId)) {
      return;
    }
    List<ControlTreeNode> moveList = null;
    int moveRootIndex = -1;
    for (int i = 0; i < rootNodeList.size(); i++) {
      ControlTreeNode root = rootNodeList.get(i);
      // 一级菜单树换位置
      if (nodeId.equals(root.getItemId())) {
        moveList = rootNodeList;
        moveRootIndex = i;
        break;
      }
      ControlTreeNode subNode = root.findSubNode(nodeId);
      if (subNode == null) {
        continue;
      }
      // If the found node has no parent link, or is missing from its parent's item list, the index
      // stays -1 and nothing moves.
      ControlTreeNode parentItem = subNode.getParentItem();
      if (parentItem != null) {
        moveList = parentItem.getItems();
        if (moveList != null) {
          for (int j = 0; j < moveList.size(); j++) {
            if (nodeId.equals(moveList.get(j).getItemId())) {
              moveRootIndex = j;
              break;
            }
          }
        }
      }
      // The search stops at the first root whose subtree holds the node.
      break;
    }
    if (moveList != null) {
      // Target is current index plus distance; e.g. index 2 with distance -1 moves the node to
      // index 1, before its former previous sibling. Targets outside the list are ignored, not
      // clamped.
      moveElement(moveList, moveRootIndex, moveRootIndex + distance);
    }
  }

  /**
   * 移动list中的元素。其中从originIndex到targetIndex，所有元素向前/向后移动一位，视移动的方向而定
   *
   * @param list        数组集合。
   * @param originIndex 原始索引 (从0开始)
   * @param targetIndex 目标索引 (从0开始)
   * @param <T>         T
   */
  private static <T> void moveElement(List<T> list, int originIndex, int targetIndex) {
    // Remove then insert: moving 0 to 2 in [a,b,c] removes a to get [b,c], then inserts at 2 to
    // get [b,c,a]. Both indexes are checked against the size before removal, and the last index is
    // still a valid insert position after it.
    int size = list.size();
    if (targetIndex < 0 || targetIndex >= size) {
      return;// 目标索引越界
    }
    if (originIndex < 0 || originIndex >= size) {
      return; // 原始索引越界
    }
    list.add(targetIndex, list.remove(originIndex));
  }

  /**
   * 转控件树结构集合
   * @param entry 分录对象
   * @param fieldPrefix 字段前缀
   * @return 多个根节点
   */
  public static List<ControlTreeNode> treeEntryToTreeNode(DynamicObjectCollection entry, String fieldPrefix) {
    // A null entry yields an immutable empty list.
    if (entry == null) {
      return Collections.emptyList();
    }
    // LinkedHashMap keeps roots in the order their rows appear.
    Map<String, ControlTreeNode> rootNodeMap = new LinkedHashMap<>(16);
    for (DynamicObject row : entry) {
      ControlTreeNode node = treeEntryRowToNode(row, fieldPrefix);
      String itemPid = node.getItemPid();
      // An empty or "0" parent id marks a root, matching the "0" given to the form root in
      // getFormMetaControlData.
      if (StringUtils.isEmpty(itemPid) || "0".equals(itemPid)) {
        // 根节点
        rootNodeMap.put(node.getItemId(), node);
        continue;
      }
      // Finds the root that is the parent itself or whose subtree contains the parent; parents in
      // later rows are not found yet.
      ControlTreeNode root = getRootNode(rootNodeMap, itemPid);
      if (root == null) {
        // 异常节点数据，上级节点不存在，则放入根节点
        node.setItemPid(null);
        node.setParentItem(null);
        node.setParentKey(null);
        rootNodeMap.put(node.getItemId(), node);
        continue;
      }

      node.putToRootMap(root);
      ControlTreeNode parentNode = root;
      // When the parent is the root itself no search is needed; otherwise the parent is searched
      // within that root's subtree.
      if (!itemPid.equals(root.getItemId())) {
        // 上级不是根节点，去子节点中查找
        parentNode = root.findSubNode(itemPid);
      }
      if (parentNode != null) {
        parentNode.addItem(node);
      }
    }
    // Returns a new list of the roots in first-seen order.
    return new ArrayList<>(rootNodeMap.values());
  }

  /**
   * TREE ENTRY 行转节点
   * @param row 分录行
   * @param fieldPrefix 字段前缀
   * @return 节点
   */
  private static ControlTreeNode treeEntryRowToNode(DynamicObject row, String fieldPrefix) {
    // Every column is read with the prefix, so one entry can hold several trees under different
    // prefixes.
    ControlTreeNode node = new ControlTreeNode();
    node.setItemId(row.getString(fieldPrefix + "itemid"));
    node.setItemPid(row.getString(fieldPrefix + "itempid"));
    node.setItemKey(row.getString(fieldPrefix + "itemkey"));
    node.setItemName(row.getLocaleString(fieldPrefix + "itemname"));
    node.setDisplayName(row.getLocaleString(fieldPrefix + "displayname"));
    node.setItemType(row.getString(fieldPrefix + "itemtype"));
    node.setHidden(row.getBoolean(fieldPrefix + "hidden"));
    node.setMustInput(row.getBoolean(fieldPrefix + "mustinput"));
    node.setComment(row.getString(fieldPrefix + "comment"));
    return node;
  }

  /**
   * 查找上级节点所在的根节点
   * @param rootNodeMap 根节点集合
   * @param itemPid 上级节点标识
   * @return 根节点
   */
  private static ControlTreeNode getRootNode(Map<String, ControlTreeNode> rootNodeMap, String itemPid) {
    // A direct root match is tried first; otherwise each root's subtree is searched, so each
    // lookup can scan the whole tree built so far.
    ControlTreeNode controlTreeNode = rootNodeMap.get(itemPid);
    if (controlTreeNode != null) {
      return controlTreeNode;
    }
    for (ControlTreeNode rootNode : rootNodeMap.values()) {
      if (rootNode.findSubNode(itemPid) != null) {
        return rootNode;
      }
    }
    return null;
  }
}
