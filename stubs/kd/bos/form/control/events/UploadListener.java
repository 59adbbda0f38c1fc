/* Stand-in for the platform host: a listener of a control's file uploads. */
package kd.bos.form.control.events;

public interface UploadListener {
}
