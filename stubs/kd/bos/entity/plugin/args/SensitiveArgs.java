/* Stand-in for the platform host: the arguments of the desensitising event; nothing is masked here. */
package kd.bos.entity.plugin.args;

public class SensitiveArgs {

    private final Object source;

    public SensitiveArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
