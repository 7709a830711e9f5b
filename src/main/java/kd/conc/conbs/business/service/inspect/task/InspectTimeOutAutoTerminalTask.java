/*
 * Scheduled job that ends examine and extract runs that have been left in execution status "2" for
 * too long. It runs two separate passes, one over mscon_examinerecord and one over
 * mscon_extractrecord. Each pass reads its own minute threshold from the job parameter map,
 * defaulting to 15, and loads the records still in status "2". Records whose begin time lies
 * beyond the threshold are set to status "3" with an end time and a duration in seconds, then
 * saved together in one batch. Each pass catches and logs its own exceptions, so a failure in the
 * examine pass still lets the extract pass run.
 */
package kd.conc.conbs.business.service.inspect.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审查、提取 超时 自动终止
 */
public class InspectTimeOutAutoTerminalTask extends AbstractTask {
	/**
	 * Instance logger; only the two catch blocks in execute write to it, at info level.
	 */
	private Log log = LogFactory.getLog(InspectTimeOutAutoTerminalTask.class);

	/**
	 * 判断两个时间相差是否大于阈值（分钟）
	 */
	public static boolean isDifferenceGreaterThanSettingMinutes(Date date1, Date date2,Integer extractTimeOut) {

		// Taking the absolute value makes the argument order irrelevant: begin 10:00 and now 10:16
		// give 960000 ms either way.
		long differenceInMilliseconds = Math.abs(date2.getTime() - date1.getTime());

		// toMinutes truncates, so 15 minutes 59 seconds becomes 15, which is not greater than a
		// threshold of 15.
		long differenceInMinutes = TimeUnit.MILLISECONDS.toMinutes(differenceInMilliseconds);

		// The comparison is strict, so a run times out only from threshold+1 whole minutes. A null
		// threshold throws on unboxing.
		return differenceInMinutes > extractTimeOut;
	}


	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		//审查超时检索
		Integer inspectTimeOut = Integer.valueOf((String) map.getOrDefault("inspectTimeOut", "15"));
		try{
			// Only rows still in status "2" are loaded; rows this job has already moved to "3" are
			// not picked up again.
			QFilter executionstatus = new QFilter("executionstatus", "=", "2");
			DynamicObject[] records = BusinessDataServiceHelper.load("mscon_examinerecord", "executionstatus," +
					"biztimebegin,biztimeend,timeconsum",
					new QFilter[]{executionstatus});
			if(records != null && records.length > 0){
				List<DynamicObject> updateBills = new ArrayList<>();
				for(DynamicObject record : records){
					Date biztimebegin = record.getDate("biztimebegin");
					// The current time is taken fresh for each record, so the end time and the
					// duration use the same instant as the timeout check.
					Date curTime = new Date();
					// 检查业务开始时间是否超过阈值
					if(isDifferenceGreaterThanSettingMinutes(curTime, biztimebegin,inspectTimeOut)){
						// A record with a null biztimebegin throws inside the check above. The
						// catch then abandons the rest of this pass, and nothing from it is saved.
						record.set("executionstatus", "3");
						record.set("biztimeend", curTime);
						// Elapsed time in whole seconds, e.g. begin 10:00:00 and now 10:16:30 give
						// 990000 ms / 1000 = 990.
						Long timeconsum = (curTime.getTime() - biztimebegin.getTime()) / 1000L;
						record.set("timeconsum", timeconsum.intValue());
						updateBills.add(record);
					}
				}
				// Save is called even when no record timed out, and then it receives an empty
				// array.
				SaveServiceHelper.save(updateBills.toArray(new DynamicObject[updateBills.size()]));
			}
		}catch (Exception e){
			// Logged at info level and swallowed, so the task reports no error to the scheduler.
			log.info("审查超时检索失败",e);
		}
		//提取超时检索
		Integer extractTimeOut = Integer.valueOf((String) map.getOrDefault("extractTimeOut", "15"));
		try{
			// Same steps as the examine pass, but on extract records and with the extractTimeOut
			// threshold.
			QFilter executionstatus = new QFilter("executionstatus", "=", "2");
			DynamicObject[] records = BusinessDataServiceHelper.load("mscon_extractrecord", "executionstatus," +
					"biztimebegin,biztimeend,timeconsum",
					new QFilter[]{executionstatus});
			if(records != null && records.length > 0){
				List<DynamicObject> updateBills = new ArrayList<>();
				for(DynamicObject record : records){
					Date biztimebegin = record.getDate("biztimebegin");
					Date curTime = new Date();
					// 检查业务开始时间是否超过阈值
					if(isDifferenceGreaterThanSettingMinutes(curTime, biztimebegin,extractTimeOut)){
						record.set("executionstatus", "3");
						record.set("biztimeend", curTime);
						Long timeconsum = (curTime.getTime() - biztimebegin.getTime()) / 1000L;
						record.set("timeconsum", timeconsum.intValue());
						updateBills.add(record);
					}
				}
				SaveServiceHelper.save(updateBills.toArray(new DynamicObject[updateBills.size()]));
			}
		}catch (Exception e){
			// As in the first pass, a failure here is only logged.
			log.info("提取超时检索失败",e);
		}
	}
}
