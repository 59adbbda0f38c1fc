/* Stand-in for the platform host: the languages and the current one (from the request context). */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return RequestContext.getOrCreate().getLang();
    }
}
