/*
 * Reads attachments of the "modelattachment" field on model contract records
 * ("mscon_modelcontract") and also finds model contracts that apply to a contract type.
 * getModelUrl and getModelContractInfo use only the first attachment and fall back to a URL built
 * from its uid when "relativeUrl" is empty. buildTdaByModelContract wraps every attachment into a
 * TdaCacheInfo. listModelContractIdByContractType first gets the type and its ancestors from
 * listParentContractTypeId, then filters the model contracts whose application-type rows name one
 * of them.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.pojo.TdaAttachInfo;
import kd.conc.conbs.common.pojo.TdaCacheInfo;

/**
 * 范本管理帮助类
 */
public class ModelContractHelper {

	public static String getModelUrl(Long modelContractId) {
		List<Map<String, Object>> modelAttachments = AttachmentServiceHelper.getAttachments("mscon_modelcontract",
						modelContractId, "modelattachment", false);
		if (modelAttachments != null && !modelAttachments.isEmpty()) {
			// Only the first attachment is used; any others are ignored.
			Map<String, Object> modelAttachment = modelAttachments.get(0);
			String sourceUrl = (String) modelAttachment.get("relativeUrl");
			if (StringUtils.isEmpty(sourceUrl)) {
				// When relativeUrl is empty, a URL is encoded from the attachment uid, entity and
				// field instead.
				sourceUrl = FilePathTransforHelper.UrlEncodeByUid("mscon_modelcontract" , modelAttachment.get("uid"), "modelattachment");
			}
			return sourceUrl;
		}
		return null;
	}

	public static Map<String, Object> getModelContractInfo(Long modelContractId) {
		List<Map<String, Object>> modelAttachments = AttachmentServiceHelper.getAttachments("mscon_modelcontract",
						modelContractId, "modelattachment", false);
		if (modelAttachments != null && !modelAttachments.isEmpty()) {
			Map<String, Object> modelAttachment = modelAttachments.get(0);
			String sourceUrl = (String) modelAttachment.get("relativeUrl");
			if (StringUtils.isEmpty(sourceUrl)) {
				// Modifies the attachment map in place, filling in the fallback URL so callers
				// always see a "relativeUrl".
				modelAttachment.put("relativeUrl", FilePathTransforHelper.UrlEncodeByUid("mscon_modelcontract" , modelAttachment.get("uid"), "modelattachment"));
			}
			return modelAttachment;
		}
		return null;
	}

	/**
	 * 获取范本附件信息，封装为Tda属化类
	 * 
	 * @param modelContractId 范本id
	 * @return Tda属化类序列化信息
	 */
	public static TdaCacheInfo buildTdaByModelContract(long modelContractId) {
		TdaCacheInfo result = new TdaCacheInfo();
		result.setKey("modelContract");
		result.setName(ResManager.loadKDString("范本信息", "ModelContractHelper_0", "conc-conbs", new Object[0]));
		List<TdaAttachInfo> attachInfoList = new ArrayList<>(16);
		result.setData(attachInfoList);
		List<Map<String, Object>> modelAttachments = AttachmentServiceHelper.getAttachments("mscon_modelcontract",
				Long.valueOf(modelContractId), "modelattachment");
		if (ObjectUtils.isEmpty(modelAttachments)) {
			// With no attachments, the result still carries its key, its name and an empty data
			// list.
			return result;
		}
		for (Map<String, Object> modelAttachment : modelAttachments) {
			// "createdate" must be a numeric millisecond value: if it is absent, String.valueOf
			// gives "null" and Long.parseLong throws NumberFormatException. Other absent values
			// become the text "null".
			TdaAttachInfo attachInfo = new TdaAttachInfo(String.valueOf(modelAttachment.get("uid")),
					String.valueOf(modelAttachment.get("creator")), new Date(Long.parseLong(String.valueOf(modelAttachment.get("createdate")))),
					String.valueOf(modelAttachment.get("relativeUrl")), String.valueOf(modelAttachment.get("name")),
					String.valueOf(modelAttachment.get("type")), String.valueOf(modelAttachment.get("size")),
					String.valueOf(modelAttachment.get("description")));
			attachInfoList.add(attachInfo);
		}
		return result;
	}

	/**
	 * 通过合同类型id，获取范本id
	 * @param contractTypeId 合同类型id
	 * @return 范本id集合
	 */
	public static List<Long> listModelContractIdByContractType(long contractTypeId){
		// A Set is used because the query returns one row per application-type row, so the same
		// model contract can appear more than once.
		Set<Long> result = new HashSet<>(16);
		Set<Long> parentContractTypeIds = listParentContractTypeId(contractTypeId);
		DynamicObjectCollection modelContracts = QueryServiceHelper.query("mscon_modelcontract",
				"id,number,applytypeentry.entrycontype,applytypeentry.isincludesubtype",
				new QFilter[] { new QFilter("applytypeentry.entrycontype", "in", parentContractTypeIds) });
		for (DynamicObject modelContract : modelContracts) {
			long modelContractId = modelContract.getLong("id");
			long entryContractTypeId = modelContract.getLong("applytypeentry.entrycontype");
			// A model contract applies if a row names exactly this type, or if a row is flagged to
			// include subtypes. For example, for type C with ancestors A and B, a row for A counts
			// only when its include-subtype flag is set.
			if(contractTypeId == entryContractTypeId || modelContract.getBoolean("applytypeentry.isincludesubtype")) {
				result.add(modelContractId);
			}

		}
		return new ArrayList<>(result);
	}

	/**
	 *  获取父合同类型
	 * @param contractTypeId 合同类型id
	 * @return 合同类型的父节点类型集合
	 */
	public static Set<Long> listParentContractTypeId(long contractTypeId) {
		Set<Long> result = new HashSet<>(16);
		DynamicObject contractType = QueryServiceHelper.queryOne("mscon_type",
				"id,number,longnumber", new QFilter[] { new QFilter("id", "=", contractTypeId) });
		String longNumberStr = contractType.getString("longnumber");
		if (StringUtils.isEmpty(longNumberStr)) {
			// When longnumber is empty, the set holds only the type's own id.
			result.add(contractType.getLong("id"));
			return result;
		}
		// Longnumber segments are split on "$$", and each segment is matched as a type number. For
		// example, "A$$B$$C" queries the numbers A, B and C.
		String[] parentNumbers = longNumberStr.split("\\$\\$");
		DynamicObjectCollection parentContractTypes = QueryServiceHelper.query("mscon_type",
				"id", new QFilter[] { new QFilter("number", "in", parentNumbers) });
		for (DynamicObject parentContractType : parentContractTypes) {
			result.add(parentContractType.getLong("id"));
		}

		return result;
	}
}
