/*
 * Pairs each contract status with a fixed record id and a status number; match tells whether a
 * loaded status record is one of the given statuses by comparing those ids with the record's
 * primary key.
 */
package kd.conc.conbs.common.enums;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同状态
 */
public enum ContractStatus {

    DRAFTING(1739036353116520448L, "DT-001"),

    PRE_APPROVAL(1739036356589403136L, "PA-002"),

    PRE_APPROVED(1739036356597792768L, "PA-003"),

    APPROVED(1739036356606181376L,"AP-005" ),

    SIGNING(1739036356606180352L, "SI-006"),

    SIGNING_AND_FILING(1739036356614569984L, "SF-007"),

    FILING(1746464395430580224L, "FL-008"),

    FULFILLMENT(1746464604441137152L,"FF-010" ),

    CLOSED(1748676337922600960L, "CL-011"),

    CANCELLED(1748676421221478400L, "CA-012");

    private final long id;
    private final String number;

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    ContractStatus(long id, String number) {
        this.id = id;
        this.number = number;
    }

    /**
     * 动态对象状态是否与枚举匹配
     * @param conStatus 状态
     * @param statusEnum 枚举状态数组
     * @return 是否在范围内
     */
    public static boolean match(DynamicObject conStatus, ContractStatus... statusEnum) {
        // With no statuses given, only an absent status counts as a match.
        if (statusEnum == null || statusEnum.length == 0) {
            return conStatus == null;
        }
        for (ContractStatus status : statusEnum) {
            // A null entry in the list lets a null conStatus match, e.g. match(null, DRAFTING,
            // null) returns true.
            if (status == null && conStatus == null) {
                return true;
            }
            // The primary key is cast to long, so it must be a Long; a record whose key equals
            // APPROVED's id matches match(record, SIGNING, APPROVED).
            if (status != null && conStatus != null && status.getId() == (long)conStatus.getPkValue()) {
                return true;
            }
        }
        return false;
    }

}
