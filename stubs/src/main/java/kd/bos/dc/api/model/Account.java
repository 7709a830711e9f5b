// Stand-in for the platform's data centre account: the run's one account, known by its id.
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;

    public Account(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public String toString() {
        return accountId;
    }
}
