/*
 * Builds idempotency settings for a service call. The class name and the JSON form of the
 * parameter are joined, then hashed with SHA-256 and Base64-encoded into the key. A fixed lock
 * lifetime of 2400000 ms (40 minutes), a database route and a quick-return concurrency policy are
 * then attached. generate relies on encode, and neither keeps state.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public class DefaultEcServiceIdempotentPropHelper {

    /**
     * Two calls get the same key only when the class name and the fastjson text of the parameter
     * match exactly, so the key depends on how fastjson renders the parameter's fields.
     */
    public static IdempotentProperties generate(String className,Object param){
        //接入幂等时，需要开发者自己选择那些参数值是可以提现该事务唯一性的，可被看作是标尺请求是否完全相同的标志
        String keyStr = className + "#" + JSON.toJSONString(param);

        //接下来需要将该参数相关信息配置到IdempotentProperties中，可参考以下
        IdempotentProperties idemProp = new IdempotentProperties();
        //生成幂等键
        idemProp.setIdempotentKey(encode(keyStr));
        //接口锁存活时间(ms)
        idemProp.setAlivedTime(2400000L);
        //注入事务管理器
        idemProp.setDbRoute(new DBRoute("scm"));
        //注入并发策略
        idemProp.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        // A new properties object is built on each call, so a caller can change it without
        // affecting other calls.
        return idemProp;
    }

    /**
     * SHA-256 摘要后做 Base64 编码
     */
    private static String encode(String message)
    {
        try
        {
            // The 32-byte digest becomes a 44-character Base64 string, so the key length is fixed
            // whatever the size of the message.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        }
        catch (NoSuchAlgorithmException e)
        {
            // The Java platform is required to provide SHA-256, so this branch only wraps the
            // checked exception, with the hashed text included in the message.
            throw new RuntimeException(String.format("IM-SHA256Base64Util:[%s] args:[%s]", e.getMessage(), message), e);
        }
    }

}
