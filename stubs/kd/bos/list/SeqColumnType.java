/* Stand-in for the platform host: whether a list column is a row number column. */
package kd.bos.list;

public enum SeqColumnType {
    NotSeq, EntitySeq
}
