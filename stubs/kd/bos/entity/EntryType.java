/* Stand-in for the platform host: the row type of an entry. */
package kd.bos.entity;

public class EntryType extends EntityType {
}
