/* Stand-in for the platform host: a property holding a plain value. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    /** Properties have no column here. */
    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public int getDbType() {
        return Types.BIGINT;
    }
}
