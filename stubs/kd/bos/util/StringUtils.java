/* Stand-in for the platform host: its general string helpers. */
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
