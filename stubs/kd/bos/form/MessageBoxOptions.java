/* Stand-in for the platform host: the buttons of a message box. */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
