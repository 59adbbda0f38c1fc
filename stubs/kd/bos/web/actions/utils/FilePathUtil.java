/* Stand-in for the platform host: turns the path parameter of a download URL back into the stored path (URL-decoded). */
package kd.bos.web.actions.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FilePathUtil {

    public static String dealPath(String path, String type) {
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
