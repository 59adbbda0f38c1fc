/* Stand-in for the platform host: an enabled language. */
package kd.bos.inte.api;

/**
 * Holds a language's number, name and default flag.
 */
public class EnabledLang {

    public String number;
    public String name;
    private boolean isDefault;

    public EnabledLang(String number, String name, boolean isDefault) {
        this.number = number;
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }

    public boolean getIsDefault() {
        return isDefault;
    }
}
