/* Stand-in for the platform host: the approver list column. */
package kd.bos.list;

public class ApproverListColumn extends ListColumn {
}
