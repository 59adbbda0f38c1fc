/* Stand-in for the platform host: no slot is free in a concurrency limiter. */
package kd.bos.limiter.exception;

public class AcquireFailedException extends Exception {

    public AcquireFailedException(String message) {
        super(message);
    }
}
