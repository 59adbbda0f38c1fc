/* Stand-in for the platform host: a geographic point field. */
package kd.bos.entity.property;

public class GeoPointProp extends FieldProp {
}
