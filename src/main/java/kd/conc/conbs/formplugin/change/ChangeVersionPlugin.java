/*
 * Fills a timeline with one entry per change version of the bill named by the parent view's
 * billpkid and billname fields. XlogHelper.getChangeVersionInfo supplies a map from version key to
 * that version's values; the key yielded first during iteration is passed on as the latest.
 * addNewTimeLine turns each entry into an option showing the version, the creator's name and the
 * formatted biztime, with the change status added only for the latest version. Version "1" gets no
 * entry.
 */
package kd.conc.conbs.formplugin.change;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineContentOption;
import kd.bos.form.control.TimelineLabelOption;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TimelineText;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.business.change.XlogHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

public class ChangeVersionPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            IDataModel model = parentView.getModel();
            // billpkid is stored as a string, so Long.valueOf throws NumberFormatException if it
            // is null or not numeric.
            String pkId = (String) model.getValue("billpkid");
            String billName = (String) model.getValue("billname");
            Map<String, Map<String, Object>> changeVersionInfo = XlogHelper.getChangeVersionInfo(Long.valueOf(pkId), billName);
            if(changeVersionInfo != null && changeVersionInfo.size() > 0){
                Timeline timeline = (Timeline) this.getView().getControl("timeline");

                //定义时间轴的内容选项
                List<TimelineOption> newTimelineOptions = new ArrayList<>(4);
                Iterator<Map.Entry<String, Map<String, Object>>> it = changeVersionInfo.entrySet().iterator();
                // latestVer is set only from the first entry, so which version counts as latest
                // depends entirely on the order in which the map yields its entries.
                String latestVer = "";
                while(it.hasNext()){
                    Map.Entry<String, Map<String, Object>> row = it.next();
                    if(StringUtils.isBlank(latestVer)){
                        latestVer = row.getKey();
                    }
                    this.addNewTimeLine(newTimelineOptions,row.getKey(),row.getValue(),latestVer);
                }
                //设置时间轴的内容
                timeline.setClientTimelineOptions( newTimelineOptions );
            }
        }
    }

    private void addNewTimeLine(List<TimelineOption> newTimelineOptions ,String key ,Map<String,Object> value,String latestVer){
        TimelineOption newTimelineOption = new TimelineOption();

        // Version "1" produces no option at all, so it never appears on the timeline.
        if (!"1".equals(key)){

            String versionMsg = String.format(ResManager.loadKDString("第%1$s版","ChangeVersionPlugin_0","conc-conbs"),key);
            String changeStatus = (String) value.get("changestatus");

            //添加主要内容
            List<TimelineText> contents = new ArrayList<>();
            Long changerId = (Long) value.get("creator");
            String changerName = "";
            // A null or zero creator leaves the name empty instead of loading a bos_user record.
            if (changerId != null && changerId != 0) {
                DynamicObject changer = BusinessDataServiceHelper.loadSingle(changerId, "bos_user");
                changerName = changer.getString("name");
            }
            Date changeDate = (Date) value.get("biztime");
            String date = "";
            if (changeDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = sdf.format(changeDate);
            }
            contents.add(new TimelineText(new LocaleString(changerName + " " + date), null));//设置主要内容

            // Only the latest version carries the status name, for example "3" followed by its
            // status name in brackets; earlier versions show just the version text.
            if(key.equals(latestVer)){
                String changeStatusName = BizChangeStatusEnum.getName(changeStatus);
                newTimelineOption.setContent(new TimelineContentOption(new LocaleString(versionMsg +"(" + changeStatusName + ")"), contents));
            }else{
                newTimelineOption.setContent(new TimelineContentOption(new LocaleString(versionMsg), contents));
            }

            //设置 时间轴上的标签
            newTimelineOption.setLabel(new TimelineLabelOption());
            newTimelineOptions.add(newTimelineOption);
        }
    }
}
