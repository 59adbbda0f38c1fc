/* Stand-in for the platform host: a field rule of a main organisation (and maybe its sub-organisations). */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class FieldControlRuleDto {

    private Long mainOrgId;
    private boolean includeSubOrg;
    private final List<Long> subOrgId = new ArrayList<>();
    private final FieldControlRule fieldControlRule;

    /** A rule of no main organisation: it counts only where rows have none. */
    public FieldControlRuleDto(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
