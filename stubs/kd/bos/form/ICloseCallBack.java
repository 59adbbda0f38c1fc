/* Stand-in for the platform host: is told when a form it opened closes. */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent event);
}
