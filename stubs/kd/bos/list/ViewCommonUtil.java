/* Stand-in for the platform host: reads a list column's visibility flags: 1 shown in the list, 2 shown in lookup lists. */
package kd.bos.list;

public class ViewCommonUtil {

    public static boolean getListColumnVisible(boolean isList, boolean isLookup, int visible) {
        return (visible & (isLookup ? 2 : 1)) != 0;
    }
}
