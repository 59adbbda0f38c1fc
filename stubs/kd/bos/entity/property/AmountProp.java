/* Stand-in for the platform host: an amount field (a decimal whose precision follows a currency). */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
