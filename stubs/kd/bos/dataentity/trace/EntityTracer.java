/* Stand-in for the platform host: opens tracing spans; nothing is traced here. */
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
