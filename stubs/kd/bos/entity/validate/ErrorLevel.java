/* Stand-in for the platform host: how serious a validation error is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
