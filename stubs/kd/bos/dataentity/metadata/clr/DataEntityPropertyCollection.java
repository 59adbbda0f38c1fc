/* Stand-in for the platform host: the ordered properties of an entity type, found by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public DataEntityPropertyCollection() {
    }

    /** A copy of the given properties, owned by the given type. */
    public DataEntityPropertyCollection(DataEntityPropertyCollection properties, IDataEntityType owner,
        boolean readOnly) {
        super(properties);
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty prop : this) {
            if (prop.getName().equalsIgnoreCase(name)) {
                return prop;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
