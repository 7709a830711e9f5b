/*
 * Runs a configured field conversion on the operation's bills. initialize builds a
 * FieldConvertService from the convertkey and convertentity operation options, falling back to the
 * operation key and the bill entity name. The later hooks all use that service: it supplies extra
 * fields to load, tells whether a rule exists, and converts the bills inside the transaction.
 */
package kd.conc.conbs.opplugin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.service.fieldconvert.FieldConvertService;

/**
 * @description 字段转换,转换键与转换实体取自操作参数,没有则使用当前操作键与当前单据编码
 */
public class FieldConvertOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(FieldConvertOp.class);
    private FieldConvertService service;

    @Override
    public void initialize(InitOperationArgs e) {
        // A null result means the option is absent, which triggers the fallback.
        String convertKey = getOption().getVariableValue("convertkey", null);
        if (convertKey == null) {
            convertKey = (String) operateMeta.get("key");
        }
        String convertEntity = getOption().getVariableValue("convertentity", null);
        if (convertEntity == null) {
            convertEntity = billEntityType.getName();
        }
        service = new FieldConvertService(convertEntity, convertKey);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The service decides which extra fields are loaded for the bills.
        fieldKeys.addAll(service.getPrepareProperties());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Without a rule the operation is cancelled with a localized message before its
        // transaction starts.
        if (!service.hasRule()) {
            log.info("字段转换配置不存在");
            e.setCancelMessage(ResManager.loadKDString("字段转换配置不存在。", "FieldConvertOp_0", "conc-conbs"));
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 操作已取消时不再转换
        if (e.isCancelOperation()) {
            return;
        }
        // Reached only when the operation was not cancelled.
        service.convert(e.getDataEntities());
    }


}
