/* Stand-in for the platform host: the arguments of the desensitising event: the fields plug-ins mask, by rule or by function. */
package kd.bos.entity.plugin.args;

import java.util.HashMap;
import java.util.Map;

public class SensitiveArgs {

    private final Object source;

    public SensitiveArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    private final Map<String, SensitiveRule> rules = new HashMap<>();
    private DesensitiveFun desensitiveFun = (field, value) -> value;

    /** Whether a plug-in asked to mask the field. */
    public boolean contain(String field) {
        return rules.containsKey(field);
    }

    public SensitiveRule getRule(String field) {
        return rules.get(field);
    }

    public DesensitiveFun getDesensitiveFun() {
        return desensitiveFun;
    }

    /** A mask: the value matching the pattern is replaced. */
    public static class SensitiveRule {
        public String regex;
        public String replacement;
    }

    /** The plug-in's own masking of a field's value. */
    public interface DesensitiveFun {
        String handle(String field, String value);
    }
}
