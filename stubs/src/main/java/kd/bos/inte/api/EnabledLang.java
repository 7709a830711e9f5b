// Stand-in for the platform's enabled language: its number (e.g. zh_CN) and name.
package kd.bos.inte.api;

public class EnabledLang {
    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
