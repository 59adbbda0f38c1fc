/* Stand-in for the platform host: a field that can be imported or exported. */
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isImportable();

    boolean isExportable();
}
