/* Stand-in for the platform host: a picture field. */
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}
