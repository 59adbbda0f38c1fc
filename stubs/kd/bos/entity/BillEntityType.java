/* Stand-in for the platform host: the entity type of a bill. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
}
