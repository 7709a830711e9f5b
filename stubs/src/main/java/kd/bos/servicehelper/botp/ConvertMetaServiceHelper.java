// Stand-in for the platform's conversion rule service.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.host.Meta;

/**
 * A target has one rule from each source its metadata declares a conversion from ("convert"): this
 * stand-in's push, same-named fields and the declared map; none from any other source.
 */
public class ConvertMetaServiceHelper {
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        Meta target = Meta.get(targetEntityNumber);
        Map<?, ?> converts = target == null ? null : (Map<?, ?>) target.attr("convert");
        if (converts != null && converts.containsKey(sourceEntityNumber)) {
            rules.add(new ConvertRuleElement(sourceEntityNumber + "_" + targetEntityNumber, true, true, new LinkEntityPolicy("")));
        }
        return rules;
    }
}
