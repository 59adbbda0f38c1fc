/* Stand-in for the platform host: kinds of confirm dialogs. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
