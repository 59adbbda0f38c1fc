/* Stand-in for the platform host: the master basedata reference of a material. */
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
}
