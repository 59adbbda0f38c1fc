/* Stand-in for the platform host: a text per language; its value is the current language's. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setItem(RequestContext.getOrCreate().getLang().name(), value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getLocaleValue() {
        String value = get(RequestContext.getOrCreate().getLang().name());
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    public String getLocaleValue_zh_CN() {
        String value = get("zh_CN");
        return value == null ? getLocaleValue() : value;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
