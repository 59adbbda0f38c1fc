/* Stand-in for the platform host: kinds of list columns that span several header cells. */
package kd.bos.list;

public enum ListColumnType {
    MergeColumn(100), DynamicTextList(101), ListColumnGroup(102), VoucherNo(103);

    private final int value;

    ListColumnType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
