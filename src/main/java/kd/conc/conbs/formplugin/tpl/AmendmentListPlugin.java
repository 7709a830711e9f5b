/*
 * Guards the genamendment list operation with a single-row check and a yes/no confirmation, then
 * opens any pending amendment left for each processed bill. The first run is cancelled in
 * beforeDoOperation after the dialog is shown. confirmCallBack then re-invokes the operation with
 * an afterconfirm option, which lets the second pass through. After a successful run,
 * afterDoOperation queries this list's entity for each successful key and opens the match in a new
 * tab.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;

/**
 * 补充协议列表插件
 *
 */
public class AmendmentListPlugin extends AbstractListPlugin {

    /**
     * Option variable whose presence alone marks a confirmed re-run; its value is never read.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // With no selected rows, every operation, genamendment included, passes through untouched.
        if (args.getListSelectedData() == null || args.getListSelectedData().size() == 0) {
            return;
        }
        FormOperate operate = (FormOperate)args.getSource();
        if ("genamendment".equals(operate.getOperateKey())) {
            // Two or more selected keys cancel the operation, since only one row may be used.
            if(args.getListSelectedData().getPrimaryKeyValues().length > 1){
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","AmendmentListPlugin_0",  "conc-conbs"));
                args.setCancel(true);
                return;
            }
            // 确认框
            RefObject<String> afterConfirm = new RefObject();
            // tryGetVariableValue succeeds only when the option carries afterconfirm, which it
            // does on the re-invocation from confirmCallBack.
            boolean confirmed = operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm);
            if (!confirmed) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("genamendment", this);
                // 请确认是否生成补充协议？
                String confirmTip = ResManager.loadKDString("请确认是否生成补充协议？", "AmendmentListPlugin_1",
                    "conc-conbs");
                // The dialog reports back under callback id genamendment. Cancelling below stops
                // this first run, so the operation only proceeds after a Yes.
                getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);
                // 拦住
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes drops the operation, since the first run was already
        // cancelled.
        if (evt.getCallBackId().equals("genamendment") && evt.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            // The variable makes beforeDoOperation skip the dialog on the second run, while the
            // single-row check still runs again.
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            // 执行确认后的操作
            getView().invokeOperation("genamendment", operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The cast happens before the result check, so this plugin must sit on a list view.
        IListView listview = (IListView)getView();
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if (args.getOperateKey().equals("genamendment")) {

                OperationResult opRes = args.getOperationResult();
                // Each successfully processed source id is looked up on its own, so several
                // successes can open several tabs.
                List<Object> billPks = opRes.getSuccessPkIds();
                if (!billPks.isEmpty()) {
                    for (Object billPk : billPks) {
                        //查找已生成的未完工协议中未作废的
                        QFilter q1 = new QFilter("amdsourcebillid", "=", billPk);
                        QFilter q2 = new QFilter("billstatus", "=", StatusEnum.SAVE.getValue());
                        QFilter q3 = new QFilter("contstatus.number", "!=", "CA-012");
                        // Searches this list's entity for a bill sourced from billPk that is still
                        // in SAVE status and whose contstatus number is not CA-012. queryOne
                        // yields one match or null.
                        DynamicObject xbill = QueryServiceHelper
                            .queryOne(((ListView)listview).getEntityTypeId(), "id", new QFilter[] {q1, q2, q3});
                        //如果存在跳转到已生成的未完工协议中
                        if (xbill != null) {
                            // Opens the found bill in this list's bill form as a new main tab.
                            BillShowParameter fsp = new BillShowParameter();
                            fsp.setFormId(listview.getBillFormId());
                            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            // 传递的主键参数
                            fsp.setPkId(xbill.get("id"));
                            getView().showForm(fsp);
                        }
                    }
                }
            }
        }
    }
}
