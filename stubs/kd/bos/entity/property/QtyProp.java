/* Stand-in for the platform host: a quantity field. */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
