/*
 * Names the four main parts A to D by lowercase keys and maps the several field keys that refer to
 * a part back to its constant; getMainPartTypeKey builds the part-type field key from the
 * lowercase key.
 */
package kd.conc.conbs.common.enums;

import kd.bos.dataentity.utils.StringUtils;

public enum MainPartEnum {
    /**
     * 主体权责A
     */
    A("a"),
    /**
     * 主体权责B
     */
    B("b"),
    /**
     * 主体权责C
     */
    C("c"),
    /**
     * 主体权责D
     */
    D("d");

    /**
     * Shared entity-type key constants; the enum's own methods do not read them.
     */
    public static final String TYPE_ORG = "bos_org";
    public static final String TYPE_SUPPLIER = "bd_supplier";
    public static final String TYPE_CUSTOMER = "bd_customer";
    public static final String TYPE_OTHER = "mscon_counterpart";

    /**
     * key：a, b, c, d
     */
    private final String key;

    /**
     * Accepts the "p?type" and "part?" field keys and the bare uppercase letter; empty, null or
     * any other text, including a lowercase key such as "a", returns null.
     */
    public static MainPartEnum get(String mainPartKey){
        if (StringUtils.isEmpty(mainPartKey)){
            return null;
        }
        switch (mainPartKey){
            case "patype" :
            case "parta" :
            case "A" :
                return A;
            case "pbtype" :
            case "partb" :
            case "B" :
                return B;
            case "pctype" :
            case "partc" :
            case "C" :
                return C;
            case "pdtype" :
            case "partd" :
            case "D" :
                return D;
            default:
                return null;
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * For B this gives "pbtype", which get maps back to B.
     */
    public String getMainPartTypeKey() {
        return "p" + key + "type";
    }

    MainPartEnum(String key) {
        this.key = key;
    }
}
