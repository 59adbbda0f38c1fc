/*
 * Stand-in for the platform host: its SQL database. There is none here: rows live in the in-memory
 * store, and entities have no table alias, so the module's SQL row-count branch is never taken.
 */
package kd.bos.db;

import kd.bos.dataentity.SqlParameter;

public class DB {

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("no SQL database in the host stand-in: " + sql);
    }
}
