/* Stand-in for the platform host: its resource manager; returns the given text and formats its arguments. */
package kd.bos.dataentity.resource;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }

    /** Fills the numbered placeholders %1, %2, ... with the arguments. */
    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        for (int i = args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }

    /** The current language. */
    public static String getLanguage() {
        return RequestContext.getOrCreate().getLang().name();
    }
}
