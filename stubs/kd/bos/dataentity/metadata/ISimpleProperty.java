/* Stand-in for the platform host: a property stored in one column. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    String getAlias();

    int getDbType();
}
