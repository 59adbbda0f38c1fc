/* Stand-in for the platform host: a list column of row operation links. */
package kd.bos.list;

public class ListOperationColumn extends ListColumn {
}
