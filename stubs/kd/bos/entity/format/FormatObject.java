/* Stand-in for the platform host: a user's number and date display formats; the defaults here. */
package kd.bos.entity.format;

public class FormatObject {
}
