/* Stand-in for the platform host: the privacy centre; the input defines no desensitising rules, so values pass unchanged. */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {

    public static Object getDesensitizeValue(IDataEntityProperty prop, String lang, String scene, DynamicObject row,
        Object value) {
        return value;
    }
}
