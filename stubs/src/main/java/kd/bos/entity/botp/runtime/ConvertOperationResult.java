// Stand-in for the platform's result of a push: a report per source bill and the bills made.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    /** Whether every source bill was pushed. */
    public boolean isSuccess() {
        return billReports.stream().allMatch(SourceBillReport::isSuccess);
    }
}
