/* Stand-in for the platform host: the entity type of a bill. */
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BillEntityType extends MainEntityType {

    private String billNo = "billno";

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** The type that loads the given fields; the in-memory store always holds whole rows, so this type. */
    public DynamicObjectType getSubEntityType(Set<String> fields) {
        return this;
    }
}
