/* Stand-in for the platform host: the controller of a view. */
package kd.bos.mvc.form;

public interface IFormController {
    /** Fires registerListener on the view's plug-ins. */
    void registerListener();
}
