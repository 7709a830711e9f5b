/*
 * Queues LLM requests and feeds them to AIServiceHelper.asyncCallGpt from one background loop that
 * caps how many are in flight at once. send wraps each request with a generated requestId, a
 * createTime and a retry count of 0, enqueues it, and starts the loop if the isRunning flag is not
 * already set. The loop moves messages from waitingQueue into runningTasks, stamps a startTime and
 * sends them. ack removes a finished request from runningTasks and retry puts it back in the
 * queue, and both free a slot for the loop. The three public methods synchronize on the class,
 * which the loop also locks before it stops after idling.
 */
package kd.conc.conbs.business.service.inspect.proxy;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.conc.conbs.business.helper.AIServiceHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.common.pojo.inspect.LLMRequest;

/**
 * 消息投递器
 */
public class LLMRequestProxy {
    private static final Log logger = LogFactory.getLog(LLMRequestProxy.class);

    //运行标志
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    //等待队列最大容量
    private static final int MAX_WAITING_QUEUE_SIZE = 3000;
    //最大重试次数
    private static final int MAX_RETRY_TIMES = 3;
    //最大请求速率(默认)
    private static final int DEFAULT_REQUEST_RATE = 40;
    //最大请求速率（阈值）
    private static final int MAX_REQUEST_RATE = 300;
    //最小请求速率（阈值）
    private static final int MIN_REQUEST_RATE = 1;
    //请求超时阈值(秒)
    private static final int REQUEST_TIMEOUT = 120;
    //空闲存活阈值(秒)
    private static final int IDLE_SURVIVAL_TIMEOUT = 60;

    //待运行队列
    private static final LinkedBlockingQueue<Map<String, Object>> waitingQueue = new LinkedBlockingQueue<>();
    //正在运行的消息键值对
    private static final Map<String, Map<String, Object>> runningTasks = new ConcurrentHashMap<>();

    /**
     * 封装请求后加入队列
     * @param llmRequest
     * @return
     */
    public synchronized static Map<String, Object> send(LLMRequest llmRequest) {
        // The returned map holds status "success" with taskId set to the new requestId, or status
        // "error" with a msg. The loop start below runs in either case.
        Map<String, Object> result = new HashMap<>();
        String curRequestId = String.valueOf(DB.genGlobalLongId());

        //封装消息
        Map<String, Object> data = new HashMap<>();
        data.put("requestId", curRequestId);
        data.put("llmRequest", llmRequest);
        data.put("createTime", new Date());
        data.put("retryTimes", 0);

        //第一层限流：队列长度控制
        if (waitingQueue.size() < MAX_WAITING_QUEUE_SIZE) {
            // The queue is created without a capacity, so offer does not fail for lack of room.
            // The size check above is what holds it to 3000 messages, and the check and the offer
            // run together under the class lock.
            if (waitingQueue.offer(data)) {
                result.put("status", "success");
                result.put("taskId", curRequestId);
                logger.info("消息已放入待消费队列，长度：" + waitingQueue.size() + "，消息内容：" + SerializationUtils.toJsonString(data));
            } else {
                result.put("status", "error");
                result.put("msg", "消息放入待运行队列失败，请稍后再试。");
            }
        } else {
            result.put("status", "error");
            result.put("msg", "待运行队列已满，请稍后再试。");
        }

        //第二层限流：速率控制（按运行中请求数量控制发送速率）
        if (isRunning.compareAndSet(false, true)) {
            // compareAndSet lets only the caller that flips the flag from false launch a loop, so
            // no second loop is submitted while the flag is set.
            try {
                ThreadPools.executeOnce("conbs_rate_limiter", () -> {
                    isRunning.set(true);
                    try {
                        while (true) {
                            //待消费消息数
                            int waitingSize = waitingQueue.size();
                            if (waitingSize != 0) {
                                //获取最大请求并发
                                Object llmRequestRateParam = ParamSettingsInfoHelper.getCustomParameter("llm.request.rate");
                                int llmRequestRate = DEFAULT_REQUEST_RATE;
                                try {
                                    Integer rate = Integer.parseInt(String.valueOf(llmRequestRateParam));
                                    if (rate != null && rate >= MIN_REQUEST_RATE && rate <= MAX_REQUEST_RATE) {
                                        llmRequestRate = rate;
                                    }
                                } catch (Exception e) {
                                    logger.info("获取最大请求速率失败,使用默认值" + DEFAULT_REQUEST_RATE, e);
                                }
                                logger.info("当前请求速率:" + runningTasks.size() + ",最大请求速率：" + llmRequestRate);

                                //发信速率控制
                                while (runningTasks.size() >= llmRequestRate) {
                                    logger.info("消费速率已达最大： " + llmRequestRate + ", 还有" + waitingQueue.size() + "个消息等待消费中...");
                                    //遍历当前Map<String, Object>,检查运行时间，清除超时或无开始时间的消息
                                    Iterator<Map.Entry<String, Map<String, Object>>> iterator = runningTasks.entrySet().iterator();
                                    int timeOutRequestCount = 0;
                                    while (iterator.hasNext()) {
                                        Map.Entry<String, Map<String, Object>> entry = iterator.next();
                                        String requestId = entry.getKey();
                                        Map<String, Object> taskInfo = entry.getValue();
                                        if (taskInfo != null) {
                                            Date startTime = (Date) taskInfo.get("startTime");
                                            if (startTime == null || (System.currentTimeMillis() - startTime.getTime()) > REQUEST_TIMEOUT * 1000L) {
                                                runningTasks.remove(requestId);
                                                timeOutRequestCount++;
                                            }
                                        }
                                    }
                                    if (timeOutRequestCount > 0) {
                                        logger.info("移除超时运行的请求：" + timeOutRequestCount + "个");
                                    }
                                    Thread.sleep(3 * 1000L);
                                }

                                //消费当前消息
                                if (!waitingQueue.isEmpty()) {
                                    // Only this loop takes messages off the queue. startTime is
                                    // set before the entry enters runningTasks, so the timeout
                                    // sweep measures from dispatch rather than from createTime.
                                    Map<String, Object> taskInfo = waitingQueue.poll();
                                    if (taskInfo != null) {
                                        String requestId = taskInfo.get("requestId").toString();
                                        //走到这里，并发检测已通过，加入运行中Map<String, Object>
                                        taskInfo.put("startTime", new Date());
                                        runningTasks.put(requestId, taskInfo);
                                        logger.info("正在消费: " + SerializationUtils.toJsonString(taskInfo));
                                        LLMRequest llmRequestInfo = (LLMRequest) taskInfo.get("llmRequest");
                                        Map<String, String> callBackInfo = llmRequestInfo.getCallBackInfo();
                                        //发送请求
                                        Map<String, Object> response = AIServiceHelper.asyncCallGpt(
                                                llmRequestInfo.getPrompt(),
                                                llmRequestInfo.getInput(),
                                                llmRequestInfo.getVarParams(),
                                                callBackInfo);
                                        //回调处理结果
                                        String status = (String) response.get("status");
                                        // On success the service's taskId is cached against
                                        // requestId. The entry stays in runningTasks until ack,
                                        // retry or the 120-second sweep removes it.
                                        if ("success".equals(status)) {
                                            String gptTaskId = (String) response.get("taskId");
                                            if (StringUtils.isNotEmpty(requestId)) {
                                                MsconAppCacheHelper.put(gptTaskId, requestId);
                                            }
                                        } else {
                                            //请求报错，从运行中移除，并将requestId存入cache中
                                            runningTasks.remove(requestId);
                                            // On failure the slot is released at once. The
                                            // callback service named in callBackInfo is invoked
                                            // directly with status false, the service's msg as
                                            // errMsg, and a taskId of requestId plus "_err", which
                                            // is also cached against requestId.
                                            String gptTaskId = requestId + "_err";
                                            MsconAppCacheHelper.put(gptTaskId, requestId);
                                            //回调AI结果
                                            String cloudId = callBackInfo.get("cloudId");
                                            String appId = callBackInfo.get("appId");
                                            String serviceName = callBackInfo.get("serviceName");
                                            String methodName = callBackInfo.get("methodName");
                                            //回调结果
                                            Map<String, Object> callBackData = new HashMap<>();
                                            Map<String, Object> dataInfo = new HashMap<>();
                                            dataInfo.put("taskId", gptTaskId);
                                            callBackData.put("data", dataInfo);
                                            callBackData.put("status", false);
                                            callBackData.put("errMsg", response.get("msg"));
                                            DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{callBackData});
                                        }
                                    }
                                }
                            }

                            // Idle check: the queue is tested once a second for up to 60 seconds.
                            // If a message arrives the outer loop resumes; otherwise the loop
                            // tries to stop.
                            if (waitingQueue.isEmpty()) {
                                //空闲存活检测
                                boolean hasData = false;
                                for (int i = 0; i < IDLE_SURVIVAL_TIMEOUT; i++) {
                                    if (!waitingQueue.isEmpty()) {
                                        hasData = true;
                                        break;
                                    }
                                    logger.info("待消费队列为空, waiting...");
                                    Thread.sleep(1000);
                                }
                                if (!hasData) {
                                    // The final emptiness check and the flag reset run under the
                                    // class lock that send also holds while enqueuing and testing
                                    // the flag. A message enqueued by send is therefore either
                                    // seen here, which keeps the loop alive, or enqueued after the
                                    // flag is cleared, in which case that send starts a new loop.
                                    synchronized (LLMRequestProxy.class) {
                                        if (waitingQueue.isEmpty()) {
                                            logger.info("待消费队列已空闲" + IDLE_SURVIVAL_TIMEOUT + "秒，自动结束限流器线程。");
                                            isRunning.set(false);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("限流器线程异常中断", e);
                    }
                    // Any exception, including an interrupt during sleep, ends the loop. The flag
                    // is cleared so that the next send can start a new loop.
                    isRunning.set(false);
                });
            } catch (Exception e) {
                // If submitting the loop fails, the flag is reset so a later send can try again.
                // The message already enqueued stays in the queue.
                isRunning.set(false);
                logger.info("启动线程失败", e);
            }
        }
        return result;
    }

    /**
     * 发送成功，从运行列表中删除
     * @param requestId
     */
    public synchronized static void ack(String requestId) {
        // Unknown or already removed ids are ignored. A removal frees one of the slots the loop
        // waits on.
        if (runningTasks.containsKey(requestId)) {
            runningTasks.remove(requestId);
            logger.info("消息已确认，已从运行中容器移除，消息ID：" + requestId);
        }
    }

    /**
     * 发送失败，重新投递（上限3次）
     * @param requestId
     * @return
     */
    public synchronized static Map<String, Object> retry(String requestId) {
        // Only a request still in runningTasks can be retried; otherwise the returned map is
        // empty. The same message map goes back into the queue and its retryTimes is raised by
        // one. With a limit of 3, counts 0, 1 and 2 pass and a fourth retry is refused. Whenever
        // the entry was found, it is removed from runningTasks, which frees its slot.
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> retryData = runningTasks.get(requestId);
        if (retryData != null) {
            if (waitingQueue.size() < MAX_WAITING_QUEUE_SIZE) {
                //1、检查当前消息重试次数
                int retryTimes = (int) retryData.get("retryTimes");
                if (retryTimes < MAX_RETRY_TIMES) {
                    //2、重试次数小于最大重试次数，放入队列
                    if (waitingQueue.offer(retryData)) {
                        retryTimes++;
                        retryData.put("retryTimes", retryTimes);
                        result.put("status", "success");
                        result.put("taskId", retryData.get("requestId"));
                        logger.info("消息已放入待消费队列，长度：" + waitingQueue.size() + "，消息内容：" + SerializationUtils.toJsonString(retryData));
                    } else {
                        result.put("status", "error");
                        result.put("msg", "消息放入待运行队列失败，请稍后再试。");
                    }
                } else {
                    result.put("status", "error");
                    result.put("msg", "请求异常，已自动重试" + MAX_RETRY_TIMES + "次，请稍后再试。");
                }
            } else {
                result.put("status", "error");
                result.put("msg", "待运行队列已满，请稍后再试。");
            }
            //从运行列表中删除
            runningTasks.remove(requestId);
        }
        return result;
    }

}
