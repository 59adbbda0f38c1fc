/* Stand-in for the platform host: sharding filter types. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
