/* Stand-in for the platform host: the main (header) entity type of a form. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
}
