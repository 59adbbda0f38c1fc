/* Stand-in for the platform host: an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    String getDBRouteKey();
}
