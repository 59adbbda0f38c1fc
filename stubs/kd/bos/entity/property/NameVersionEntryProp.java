/* Stand-in for the platform host: the name version entry of basedata. */
package kd.bos.entity.property;

public class NameVersionEntryProp extends EntryProp {
}
