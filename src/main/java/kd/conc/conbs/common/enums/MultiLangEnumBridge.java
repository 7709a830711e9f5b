/*
 * Holds the text, resource id and system type for one localized string and resolves it through
 * ResManager when asked.
 */
package kd.conc.conbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String text, String resourceId, String systemType) {
        this.text = text;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * Nothing is cached here, so each call looks the text up again.
     */
    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, systemType);
    }
}
