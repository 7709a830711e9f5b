/*
 * Lists the form's view states, each with an integer code and a text number, and maps a code back
 * to its state.
 */
package kd.conc.conbs.common.pojo;

/**
 * 界面状态
 *
 */
public enum ViewStatus {
    INIT(-1,"INIT"),
    NEW(0,"NEW"),
    EDIT(1,"EDIT"),
    VIEW(2,"VIEW"),
    SUBMIT(4,"SUBMIT"),
    AUDIT(5,"AUDIT");

    private int code;
    private String number;


    ViewStatus(int code, String number) {
        this.code = code;
        this.number = number;
    }

    /**
     * Searches the constants in declaration order for a matching code. It returns null when none
     * matches, for example for 3, which no state uses.
     */
    public static ViewStatus valueOf(int code) {
        for (ViewStatus item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }


    public String getNumber() {
        return number;
    }
}
