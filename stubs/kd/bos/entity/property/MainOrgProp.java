/* Stand-in for the platform host: the main organisation field of a bill. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class MainOrgProp extends BasedataProp {

    public Object getValueFast(DynamicObject obj) {
        return obj.get(getName());
    }
}
