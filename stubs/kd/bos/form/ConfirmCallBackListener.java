/* Stand-in for the platform host: who receives the answer to a confirm, under which id. */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final IConfirmCallBack handler;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack handler) {
        this.callBackId = callBackId;
        this.handler = handler;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getHandler() {
        return handler;
    }
}
