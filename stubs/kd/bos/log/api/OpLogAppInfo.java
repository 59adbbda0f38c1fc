/* Stand-in for the platform host: an operation log entry whose texts are resolved when written. */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    private String opKey;

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        setOpName(opKey, opName.loadKDString());
    }

    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
        setOpName(opName);
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpDesc(MultiLangEnumBridge format, String... args) {
        setOpDescription(String.format(format.loadKDString(), (Object[])args));
    }
}
