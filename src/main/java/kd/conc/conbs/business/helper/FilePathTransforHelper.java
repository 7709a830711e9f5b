/*
 * Looks up the stored file path ("ffileid") of one "bos_attachment" record, matched by bill type,
 * attachment number and attachment panel key.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件文件路径查询
 */
public class FilePathTransforHelper {
    private static final Log log = LogFactory.getLog(FilePathTransforHelper.class);
    private static final String F_BILL_TYPE = "FBillType";
    private static final String F_INTER_ID = "FInterID";

    private static final String FATTACHMENT_PANEL = "fattachmentpanel";
    private static final String AttachmentPanelEntityNumber = "bos_attachment";
    private static final String FMODIFYTIME_DESC = "fmodifytime desc";
    private static final String F_FILE_ID = "FFileId";

    /***
     * @description 通过srcUid查找源附件的文件路径(FFileId)
     * @param formId 源单标识
     * @param srcUid 源单附件某条数据的id
     * @param attachKey 源单附件组件key
     * @return java.lang.String
     */
    public static String UrlEncodeByUid(String formId,Object srcUid,String attachKey) {
        String relativeUrl=null;
        if(srcUid!=null){
            // All three filters must match: bill type equals formId, "fnumber" equals the text
            // form of srcUid, and the panel equals attachKey. The matching record's "ffileid" is
            // returned. A null srcUid or no match gives null.
            QFilter[] filters ={new QFilter(F_BILL_TYPE, "=",formId),new QFilter("fnumber","=",String.valueOf(srcUid)),new QFilter(FATTACHMENT_PANEL,"=",attachKey)};
            DynamicObject file=BusinessDataServiceHelper.loadSingle(AttachmentPanelEntityNumber,"id,ffileid",filters);
            if(file!=null){
                relativeUrl=file.getString("ffileid");
            }
        }
        return relativeUrl;
    }
}
