/* Stand-in for the platform host: an entity joined by a query entity, with the fields it brings. */
package kd.bos.entity.list;

public class JoinEntity {

    private String includeFieldNames;

    public String getIncludeFieldNames() {
        return includeFieldNames;
    }
}
