/* Stand-in for the platform host: its Excel helpers. */
package kd.bos.servicehelper.util;

import org.apache.poi.ss.usermodel.CellType;

public class ExcelHelper {

    public static boolean cellEqual(CellType cellType, CellType expected) {
        return cellType == expected;
    }
}
