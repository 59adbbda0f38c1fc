/* Stand-in for the platform host: the entity type of basedata, with its number and name properties; its number is its bill number. */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    private String numberProperty = "number";
    private String nameProperty = "name";
    private int masteridType;

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    @Override
    public String getBillNo() {
        return numberProperty;
    }

    public int getMasteridType() {
        return masteridType;
    }

    public String getMasteridPropName() {
        return null;
    }

    public String getExtendName() {
        return getName();
    }
}
