/* Stand-in for the platform host: how a list page is queried: by bills (primary keys) or by rows. */
package kd.bos.entity.datamodel;

public enum QueryType {
    IdQuery, SqlQuery
}
