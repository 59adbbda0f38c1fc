/* Stand-in for the platform host: the validation errors of an operation, by validator. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> errors = new ArrayList<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        errors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
