/* Stand-in for the platform host: the display formats of a user. */
package kd.bos.entity.format;

public class FormatFactory {

    public static FormatObject getFormat(Long userId) {
        return new FormatObject();
    }
}
