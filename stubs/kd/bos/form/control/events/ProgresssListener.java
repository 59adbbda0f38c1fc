/* Stand-in for the platform host: is polled by a running progress bar. */
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
