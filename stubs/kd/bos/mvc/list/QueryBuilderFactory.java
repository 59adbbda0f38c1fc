/* Stand-in for the platform host: builds the query of a list provider. */
package kd.bos.mvc.list;

import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;

public class QueryBuilderFactory {

    public static QueryBuilder createQueryBuilder(IListDataProvider provider, int start, int limit, boolean custom) {
        return new QueryBuilder(provider.getEntityName());
    }
}
