/* Stand-in for the platform host: reads the type of a flex field's value; the input defines no flex types. */
package kd.bos.form.operate.webapi;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

public class FlexEntityTypeReader {

    public FlexEntityTypeReader(String billEntityNumber) {
    }

    public FlexEntityType read(FlexProp flexProp, BasedataProp baseProp, JSONObject value) {
        return new FlexEntityType();
    }
}
