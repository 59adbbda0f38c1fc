/* Stand-in for the platform host: a sub-entry of an entry. */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
