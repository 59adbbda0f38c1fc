/* Stand-in for the platform host: the errors of one validator. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult {

    private final List<IOperateInfo> errors = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }
}
