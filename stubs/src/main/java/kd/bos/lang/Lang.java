// Stand-in for the platform's languages: the run works in simplified Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN("zh-CN");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        // Always zh_CN in this stub; the platform's Lang.get gives the language of the current
        // user.
        return zh_CN;
    }

    public String getLangTag() {
        return langTag;
    }
}
