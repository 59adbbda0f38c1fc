/* Stand-in for the platform host: the numbering rule service. */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject obj, String orgId);
}
