/* Stand-in for the platform host: a condition of a sharding hint. */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType type, Object value) {
    }
}
