/* Stand-in for the platform host: provides the rows of a list. */
package kd.bos.entity.list;

public interface IListDataProvider {
    boolean isCustomListDataProvider();

    String getEntityName();
}
