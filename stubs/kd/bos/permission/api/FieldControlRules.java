/* Stand-in for the platform host: field permission rules of a user, as the input's "fieldRules" give them. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class FieldControlRules {

    private final List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }
}
