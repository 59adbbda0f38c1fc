/* Stand-in for the platform host: a quantity field (a decimal whose precision follows a unit). */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
