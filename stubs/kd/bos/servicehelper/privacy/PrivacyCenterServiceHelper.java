/* Stand-in for the platform host: the privacy centre; a field's value is masked by the input's "desensitize" rule of its entity and field, else passes unchanged. */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.HostServices;

public class PrivacyCenterServiceHelper {

    public static Object getDesensitizeValue(IDataEntityProperty prop, String lang, String scene, DynamicObject row,
        Object value) {
        return HostServices.desensitize(prop, value);
    }
}
