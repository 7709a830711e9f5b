/*
 * Holds the entity id, entry key and field keys of the pick-mapping setting; ENTRY_NAME shares
 * "entryentity" with other classes.
 */
package kd.conc.conbs.common.consts;

public class PickMappingConst {

    public static final String ENTITY_NAME = "mscon_pickmapping";
    public static final String ENTRY_NAME = "entryentity";

    public static final String PICK_SOURCE = "picksource";
    public static final String ENABLE = "enable";

    public static final String PICK_FIELD_NUMBER = "pickfieldnumber";

}
