/* Stand-in for the platform host: its string helpers. */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /** Splits on the literal separator; empty parts are dropped. */
    public static String[] split(String value, String separator) {
        if (value == null) {
            return null;
        }
        return java.util.Arrays.stream(value.split(java.util.regex.Pattern.quote(separator)))
            .filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.chars().allMatch(Character::isDigit);
    }

    public static String join(Object[] values, String separator) {
        return java.util.Arrays.stream(values).map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
    }

    public static boolean contains(String value, String part) {
        return value != null && part != null && value.contains(part);
    }
}
