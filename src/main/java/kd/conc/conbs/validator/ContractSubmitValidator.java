/*
 * Requires a renewal contract, on submit, to start after its related original contract ends. The
 * numbers of related contracts on renewal bills are collected, and their dates are read in one
 * dataset query against the bills' own entity. Each bill whose begin date is on or before the
 * original's end date then gets an error. Meeting a mscon_xcontract bill ends the whole check.
 */
package kd.conc.conbs.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ContractSubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = super.preparePropertys();
        if (properties == null) {
            properties = new HashSet<>(16);
        }
        // These two fields are loaded so the first pass can read them.
        properties.add("isrenew");
        properties.add("relatedcont");
        return properties;
    }
    @Override
    public void validate() {
        //定义一个集合，用于存放单据编码值
        Set<String> billNoSet=new HashSet<String>( );
        // Holds the entity name of the last bill looped over, and one query uses it for all bills.
        // It stays null when there are no bills, so the query is skipped.
        String entityName = null;
        //只在提交时校验
        final String operateKey = this.getOperateKey();
        if(!"submit".equalsIgnoreCase(operateKey)) {
            return;
        }
        ///遍历合同集合
        for (ExtendedDataEntity extend : dataEntities) {
            //获取合同主对象
            final DynamicObject bill = extend.getDataEntity();
            //获取当前合同名
            entityName = bill.getDataEntityType().getName();
            // The return leaves validate at once, so no bill in the batch gets a date message once
            // an mscon_xcontract bill is met.
            if("mscon_xcontract".equalsIgnoreCase(entityName)){
                //该实体不做此校验
                return;
            }
            //获取是否续签和关联合同单据
            final boolean isRenew = bill.getBoolean("isrenew");
            final DynamicObject contNum = bill.getDynamicObject("relatedcont");
            if(isRenew&&contNum!=null){
                String number = contNum.getString("number");
                billNoSet.add(number);
            }
        }
        //如果存在实体名
        if( StringUtils.isNotEmpty( entityName )){
            // Source rows are matched on billno against the related contract's number. The query
            // still runs when billNoSet is empty.
            DataSet srcContracts = QueryServiceHelper.queryDataSet("query_contract",
                    entityName, "id,billno,biztimebegin,biztimeend",
                    new QFilter("billno", "in",billNoSet ).toArray(),
                    "");
            try {
            //如果合同查询结果不为空
            if(srcContracts!=null&&srcContracts.hasNext()){
                // Maps each billno to its two dates, for example "HT-1" to {srcbiztimebegin,
                // srcbiztimeend}. A repeated billno keeps the dates of the last row read.
                Map<String,Map<String,Date>> map=new HashMap<String, Map<String,Date>>();
                for(Row srcContract : srcContracts){
                    Map<String,Date> dateMap =new HashMap<String,Date>();
                    dateMap.put("srcbiztimebegin", srcContract.getDate("biztimebegin"));
                    dateMap.put("srcbiztimeend", srcContract.getDate("biztimeend"));
                    map.put(srcContract.getString("billno"), dateMap);
                }
                for (ExtendedDataEntity extend : dataEntities) {
                    //获取每个合同主对象
                    final DynamicObject bill = extend.getDataEntity();
                    //获取业务起止日期
                    Date bizTimeBegin = bill.getDate("biztimebegin");
                    Date bizTimeEnd = bill.getDate("biztimeend");
                    //获取关联合同
                    final DynamicObject relatedcont = bill.getDynamicObject("relatedcont");
                    // This pass reads relatedcont on every bill, not just renewals. A non-renewal
                    // bill whose related number is in the map is compared too.
                    if(relatedcont==null){
                        continue;
                    }
                    String number = relatedcont.getString("number");
                    Map<String, Date> dateMap = map.get(number);
                    if(dateMap!=null){
                        Date srcBizTimeBegin= dateMap.get("srcbiztimebegin");
                        Date srcBizTimeEnd=dateMap.get("srcbiztimeend");
                        // All four dates must be present. A begin date equal to the original end
                        // date fails, because compareTo returns 0 and the test is <= 0.
                        if(bizTimeBegin != null &&bizTimeEnd != null  && srcBizTimeBegin != null && srcBizTimeEnd != null &&  bizTimeBegin.compareTo(srcBizTimeEnd) <= 0){
                            this.addMessage(extend, ResManager.loadKDString("必须满足续签合同“起始日期”大于原合同“截止日期”，请修改后重试。", "ContractSubmitValidator_0", "conc-conbs", new Object[0]), ErrorLevel.Error);
                        }
                    }
                }
            }
            } finally {
                // The dataset is closed whether the loops finish or throw.
                if (srcContracts != null) {
                    srcContracts.close();
                }
            }
        }
    }
}
