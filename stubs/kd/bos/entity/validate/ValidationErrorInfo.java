/* Stand-in for the platform host: one validation error. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Only the message and level are kept here; the other constructor arguments are dropped, unlike
 * the platform's class.
 */
public class ValidationErrorInfo implements IOperateInfo {

    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex,
        String validatorKey, String title, String message, ErrorLevel level) {
        this.message = message;
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
