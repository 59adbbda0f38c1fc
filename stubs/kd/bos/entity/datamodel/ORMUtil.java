/* Stand-in for the platform host: ORM helpers; the input has no administrative divisions. */
package kd.bos.entity.datamodel;

public class ORMUtil {

    public static Object getAdminDivisionFullName(String id) {
        return null;
    }
}
