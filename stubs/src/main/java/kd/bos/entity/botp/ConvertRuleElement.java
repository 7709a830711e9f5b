// Stand-in for the platform's conversion rule between two entities.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final String id;
    private final boolean enabled;
    private final boolean defRule;
    private final LinkEntityPolicy linkEntityPolicy;

    public ConvertRuleElement(String id, boolean enabled, boolean defRule, LinkEntityPolicy linkEntityPolicy) {
        this.id = id;
        this.enabled = enabled;
        this.defRule = defRule;
        this.linkEntityPolicy = linkEntityPolicy;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDefRule() {
        return defRule;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }
}
