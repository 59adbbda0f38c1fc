/*
 * Stand-in for the platform host: a progress bar. While started and its view is open, the client
 * polls it (HostClient.poll): each poll fires onProgress on its listeners.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One poll by the client. */
    public void poll() {
        for (ProgresssListener listener : listeners) {
            ProgressEvent e = new ProgressEvent(this);
            listener.onProgress(e);
            percent = Math.max(percent, e.getProgress());
        }
    }
}
