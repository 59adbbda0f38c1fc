/* Stand-in for the platform host: a field referring to one basedata row. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {
}
