/* Stand-in for the platform host: the application a form belongs to (its entity's "appId"). */
package kd.bos.servicehelper.devportal;

import kd.bos.entity.EntityMetadataCache;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        return EntityMetadataCache.getDataEntityType(formNumber).getAppId();
    }
}
