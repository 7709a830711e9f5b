// Stand-in for the platform's data centre accounts: the run has one account (see kd.bos.host.Who).
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;
import kd.bos.host.Who;

public class AccountUtils {
    /** The run's account, or null for any other id. */
    public static Account getAccountById(String accountId) {
        return Who.ACCOUNT.equals(accountId) ? new Account(accountId) : null;
    }
}
