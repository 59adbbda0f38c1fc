/* Stand-in for the platform host: the base of all operations. */
package kd.bos.form.operate;

import kd.bos.form.IConfirmCallBack;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractOperate implements IConfirmCallBack {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
    }
}
