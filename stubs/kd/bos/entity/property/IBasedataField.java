/* Stand-in for the platform host: a field referring to basedata. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IBasedataField {
    IDataEntityType getComplexType();
}
