/* Stand-in for the platform host: a big integer field. */
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
