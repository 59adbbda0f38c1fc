/* Stand-in for the platform host: shows flex field values; the stand-in has no flex dimensions, so a value shows none. */
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {

    public static List<Map<String, Object>> getListDisplayValue(DynamicObject row, FlexProp prop, String basePropKey) {
        return new ArrayList<>();
    }
}
