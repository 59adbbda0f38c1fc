/* Stand-in for the platform host: its log factory; warnings and errors go to standard error. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            // Debug and info messages are dropped in this stub, while the platform's logger passes
            // every level to its logging backend.
            public void debug(String message) {
            }

            public void info(String message) {
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void warn(Throwable e) {
                warn(String.valueOf(e));
            }

            public void error(Throwable e) {
                error(String.valueOf(e), null);
            }

            public void error(String message) {
                error(message, null);
            }

            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message + (e == null ? "" : " " + e));
            }
        };
    }
}
