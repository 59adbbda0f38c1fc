/* Stand-in for the platform host: the web client's polling of started progress bars on open views. */
package kd.bos.host;

import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

public class HostClient {

    private static final long POLL_MILLIS = 100;

    /** Polls until no open view has a running progress bar, or a confirm waits, or the time is up. */
    public static void poll(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (pollOnce()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("progress still running after " + timeoutMillis + " ms");
            }
            Thread.sleep(POLL_MILLIS);
        }
    }

    /** One poll of every running progress bar on an open view without a waiting confirm; false if none. */
    public static boolean pollOnce() {
        boolean polled = false;
        for (IFormView view : SessionManager.getCurrent().getViews()) {
            FormView formView = (FormView)view;
            if (formView.isClosed() || formView.hasConfirm()) {
                continue;
            }
            for (Object control : formView.getControls()) {
                if (control instanceof ProgressBar && ((ProgressBar)control).isRunning()) {
                    ((ProgressBar)control).poll();
                    polled = true;
                }
            }
        }
        return polled;
    }
}
