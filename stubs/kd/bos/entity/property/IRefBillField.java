/* Stand-in for the platform host: a field referring to a bill. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefBillField {
    IDataEntityType getComplexType();
}
