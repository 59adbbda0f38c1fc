/* Stand-in for the platform host: the voucher number list column. */
package kd.bos.list;

public class VoucherNoListColumn extends ListColumn {
}
