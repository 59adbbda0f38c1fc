/* Stand-in for the platform host: a field referring to material basedata. */
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
