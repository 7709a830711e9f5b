/*
 * Writes one INFO log line per stage of an operation as key:stage, where the stage is start,
 * officeop, officecallback, tstart or end. A key started in MessTransService can then be followed
 * through all its lines. Each get returns a new instance, and only the logger is static.
 */
package kd.conc.conbs.business.service.wps;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 监控accessor js端传过来的数据，标识监控日志。
 *
 */
public class OpMonitorService {
    private static final Log LOGGER = LogFactory.getLog(OpMonitorService.class);

    /**
     * 开始
     */
    private static final String start="start";
    /**
     * 指令
     */
    private static final String officeOp="officeop";
    /**
     * 回调
     */
    private static final String officeCallBack="officecallback";
    /**
     * js 开始
     */
    private static final String tstart="tstart";
    /**
     * 结束
     */
    private static final String end="end";

    /**
     * Stays null after the no-argument constructor, so lines read "null:start" until setUniqueKey
     * is called.
     */
    private String uniqueKey;


    public OpMonitorService(String uniqueKey){
        this.uniqueKey=uniqueKey;
    }

    public static OpMonitorService get(String uniqueKey){
        return new OpMonitorService(uniqueKey);
    }
    public OpMonitorService(){}

    public static OpMonitorService get(){
        return new OpMonitorService();
    }

    public void start(){
        LOGGER.info(uniqueKey+':'+start);
    }
    public void officeOp(){
        LOGGER.info(uniqueKey+':'+officeOp);
    }
    public void officeCallBack(){

        LOGGER.info(uniqueKey+':'+officeCallBack);
    }
    public void tstart(){
        LOGGER.info(uniqueKey+':'+tstart);
    }
    public void end(){
        LOGGER.info(uniqueKey+':'+end);
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }
}
