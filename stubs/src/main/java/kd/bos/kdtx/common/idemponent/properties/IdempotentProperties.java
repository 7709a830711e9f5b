// Stand-in for the platform's settings of an idempotent transaction: its key, lock time, route and policy.
package kd.bos.kdtx.common.idemponent.properties;

import kd.bos.db.DBRoute;

public class IdempotentProperties {
    private String idempotentKey;
    private long alivedTime;
    private DBRoute dbRoute;
    private ConcurrentPolicyEnum concurrentPolicy;

    public void setIdempotentKey(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }

    public void setAlivedTime(long alivedTime) {
        this.alivedTime = alivedTime;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public void setConcurrentPolicy(ConcurrentPolicyEnum concurrentPolicy) {
        this.concurrentPolicy = concurrentPolicy;
    }
}
