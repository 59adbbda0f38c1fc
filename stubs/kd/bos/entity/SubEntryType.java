/* Stand-in for the platform host: the row type of a sub-entry. */
package kd.bos.entity;

public class SubEntryType extends EntryType {
}
