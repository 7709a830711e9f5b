// Stand-in for the platform's internationalisation service.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.format.FormatObject;
import kd.bos.inte.api.EnabledLang;

/**
 * The store keeps no language or per-user format settings, so the answers are empty and callers
 * use the fields' own formats.
 */
public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        return new ArrayList<>();
    }

    public static String getDateFormat(long userId) {
        return null;
    }

    public static Map<String, String> getTimeFormat(long userId) {
        return null;
    }

    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
