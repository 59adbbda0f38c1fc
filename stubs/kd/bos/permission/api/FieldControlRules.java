/* Stand-in for the platform host: field permission rules of a user; the input grants no field rules. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class FieldControlRules {

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return new ArrayList<>();
    }
}
