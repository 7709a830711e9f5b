// Stand-in for the platform's report of one source bill of a push: its id and why it failed.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {
    private final Object billId;
    private final List<String> failMessages = new ArrayList<>();

    public SourceBillReport(Object billId) {
        this.billId = billId;
    }

    public Object getBillId() {
        return billId;
    }

    public List<String> getFailMessages() {
        return failMessages;
    }

    public boolean isSuccess() {
        return failMessages.isEmpty();
    }
}
