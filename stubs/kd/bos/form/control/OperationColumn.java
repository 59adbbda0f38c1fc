/* Stand-in for the platform host: an operation (links) column of a grid; it holds no data. */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
