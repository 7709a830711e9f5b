// Stand-in for the platform's policy for a second call of an idempotent transaction while the first runs.
package kd.bos.kdtx.common.idemponent.properties;

public enum ConcurrentPolicyEnum {
    QUICK_RETURN
}
