/* Stand-in for the platform host: the entity type of a flex field's value. */
package kd.bos.entity;

public class FlexEntityType extends EntityType {
}
