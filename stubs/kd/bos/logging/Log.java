/* Stand-in for the platform host: its logger. */
package kd.bos.logging;

public interface Log {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void warn(Throwable e);

    void error(Throwable e);

    void error(String message);

    void error(String message, Throwable e);
}
