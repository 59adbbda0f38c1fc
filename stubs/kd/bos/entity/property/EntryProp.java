/* Stand-in for the platform host: an entry (grid) of a bill. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {

    public boolean isEntryMustInput() {
        return isMustInput();
    }
}
