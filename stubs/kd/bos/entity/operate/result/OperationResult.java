/* Stand-in for the platform host: the result of an operation; it starts successful. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Starts successful and owns its own validation results, which the getter returns.
 */
public class OperationResult {

    private boolean success = true;
    private boolean cancelWriteLog;
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isCancelWriteLog() {
        return cancelWriteLog;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
