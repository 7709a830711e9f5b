// Stand-in for the platform's answer of an amount written out in words: success and the text.
package kd.bos.i18n.mservice.utils;

public class AmountConvertResult {
    private final boolean success;
    private final String result;

    public AmountConvertResult(boolean success, String result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }
}
