// Stand-in for the platform's conversion rule service.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;

/**
 * No rules are configured here; every pair of entities has the one rule of this stand-in's push:
 * same-named fields, the whole record.
 */
public class ConvertMetaServiceHelper {
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        rules.add(new ConvertRuleElement(sourceEntityNumber + "_" + targetEntityNumber, true, true, new LinkEntityPolicy("")));
        return rules;
    }
}
