/*
 * Manages a batch of distributed locks, one per key. Callers create the locks with createDLocks,
 * acquire them with tryDLocks, and release them with unDLocks after the guarded work. tryDLocks
 * acquires the locks in list order; on the first timeout or exception, it releases the whole list
 * and throws KDBizException.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.conc.conbs.common.utils.CommonUtils;

public class LockHelper {

	public static List<DLock> createDLocks(Set<String> keys, boolean isReentrant) {
		if (CommonUtils.isNull(keys)) {
			// Returns null, not an empty list, when CommonUtils.isNull flags the keys. tryDLocks
			// and unDLocks accept that null as a no-op.
			return null;
		}

		int size = keys.size();
		List<DLock> dLocks = new ArrayList<>(size);
		for (String key : keys) {
			DLock dLock = isReentrant ? DLock.createReentrant(key) : DLock.create(key);
			dLocks.add(dLock);
		}

		return dLocks;
	}

	public static boolean tryDLocks(List<DLock> dLocks, Long timeoutMillis) {
		boolean isSuccess = true;
		if (CommonUtils.isNull(dLocks)) {
			return isSuccess;
		}

		long time;
		if (timeoutMillis == null) {
			// 默认超时30秒
			time = 30000L;
		} else {
			time = timeoutMillis.longValue();
		}
		try {
			for (DLock dLock : dLocks) {
				// The timeout applies to each lock separately, so n locks can wait up to n times
				// the timeout in total.
				if (!dLock.tryLock(time)) {
					isSuccess = false;
					break;
				}
			}
		} catch (Exception e) {
			isSuccess = false;
		}

		if (!isSuccess) {
			// Every lock in the list is released before throwing, so locks acquired earlier in the
			// loop do not stay held.
			unDLocks(dLocks);
			String erromsg = String.format(
					ResManager.loadKDString("获取分布式锁超时，请稍后重试。", "LockHelper_0", "conc-conbs", new Object[0]));
			throw new KDBizException(erromsg);
		}

		return isSuccess;
	}

	public static void unDLocks(List<DLock> dLocks) {
		if (CommonUtils.isNull(dLocks)) {
			return;
		}

		for (DLock dLock : dLocks) {
			dLock.unlock();
		}
	}

}
