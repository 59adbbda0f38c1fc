/* Stand-in for the platform host: the key of the custom system parameters. */
package kd.bos.entity.param;

public class CustomParam {
}
