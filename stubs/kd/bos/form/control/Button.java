/* Stand-in for the platform host: a button. */
package kd.bos.form.control;

public class Button extends Control {
}
