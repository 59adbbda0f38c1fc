/* Stand-in for the platform host: a list is about to export a file. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {

    public BeforeExportFileEvent(Object source) {
        super(source);
    }
}
