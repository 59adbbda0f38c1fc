/* Stand-in for the platform host: the link entry of a bill. */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
