package kd.bos.example;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;

/** Reads written workbooks back in tests. */
public class Sheets {

    /** The cells of a row as the user sees them, up to its last cell. */
    public static List<String> cells(Row row) {
        List<String> values = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // getLastCellNum is one past the last cell index and -1 for an empty row, so an empty or
        // null row gives an empty list.
        for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
            // A missing cell becomes "" so that each position still matches its column.
            values.add(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)));
        }
        return values;
    }
}
