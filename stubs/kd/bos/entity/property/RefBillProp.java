/* Stand-in for the platform host: a field referring to a bill by its number. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class RefBillProp extends DynamicComplexProperty implements IRefBillField, IFieldHandle {

    private String numberProp = "billno";

    public String getNumberProp() {
        return numberProp;
    }
}
