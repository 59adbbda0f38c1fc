/* Stand-in for the platform host: a tracing span; nothing is traced here. */
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
