/*
 * Closes out extract-sync records stuck in execution. It loads every mscon_extractrecord row whose
 * executionstatus is "2" and compares each row's biztimebegin with the current time. Rows older
 * than the configured number of minutes get status "3", an end time and elapsed seconds, and all
 * changed rows are written in one save. Any exception inside the run is logged and swallowed.
 */
package kd.conc.conbs.business.service.extract.task;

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
 *  抽取超时自动终止任务
 */
public class ExtractTimeOutAutoTerminalTask extends AbstractTask {

	private Log log = LogFactory.getLog(ExtractTimeOutAutoTerminalTask.class);

	/**
	 * 工具类：2个日期之差是否大于设置的分钟数
	 * @param date1 日期1
	 * @param date2 日期2
	 * @param extractTimeOut 超时分钟数
	 * @return 相差大于指定时间返回true,反之否
	 */
	public static boolean isDifferenceGreaterThanSettingMinutes(Date date1, Date date2, Integer extractTimeOut) {
		// Whole minutes are truncated, and the test is strictly greater. A 330000 ms gap is 5
		// minutes, so with a limit of 4 it returns true; 299999 ms gives 4 and returns false.
		long differenceInMilliseconds = Math.abs(date2.getTime() - date1.getTime()); // 使用Math.abs来确保结果为正数
		long differenceInMinutes = TimeUnit.MILLISECONDS.toMinutes(differenceInMilliseconds);
		return differenceInMinutes > extractTimeOut;
	}

	/**
	 * The extractTimeOut parameter must be a numeric String; when it is absent the limit is 4
	 * minutes.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

		//超时间隔配置
		Integer extractTimeOut = Integer.valueOf(
				(String)params.getOrDefault("extractTimeOut", "4"));

		try {

			QFilter executionstatus = new QFilter("executionstatus", "=", "2");//执行状态为2
			//mscon_extractrecord 抽取档案结果同步记录表
			DynamicObject[] records = BusinessDataServiceHelper.load("mscon_extractrecord",
					"executionstatus,biztimebegin,biztimeend,timeconsum",
					new QFilter[]{executionstatus});

			if(records!=null&&records.length>0) {
				//需要更新
				List<DynamicObject> updateBills = new ArrayList<DynamicObject>();
				for (DynamicObject record : records) {

					Date biztimebegin = record.getDate("biztimebegin");

					// Now is taken per record, so each row's end time and elapsed seconds reflect
					// when that row was checked. A null biztimebegin throws inside the try, which
					// ends the run before the save.
					Date curTime=new Date();
					//判定是否大于规定时间
					if (isDifferenceGreaterThanSettingMinutes(curTime, biztimebegin, extractTimeOut)) {

						//如果大于规定时间，则超时
						record.set("executionstatus","3");
						//biztimeend--业务发生结束时间
						record.set("biztimeend",curTime);
						//计算业务耗时（单位：秒）
						Long timeconsum = (curTime.getTime() - biztimebegin.getTime()) / 1000;
						// Elapsed seconds are truncated by integer division and narrowed to int,
						// e.g. a 330500 ms run stores 330.
						record.set("timeconsum",timeconsum.intValue());

						updateBills.add(record);

					}

				}
				//简单做下批量更新
				SaveServiceHelper.save(updateBills.toArray(new DynamicObject[updateBills.size()]));

			}

		}catch (Exception e) {
			log.info("提取超时检索失败",e);
		}
	}


}
