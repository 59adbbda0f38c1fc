/* Stand-in for the platform host: the row type of a bill's link entry. */
package kd.bos.entity;

public class LinkEntryType extends EntryType {
}
