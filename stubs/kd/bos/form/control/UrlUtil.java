/* Stand-in for the platform host: reads a parameter of a URL's query. */
package kd.bos.form.control;

public class UrlUtil {

    public static String getParam(String url, String name) {
        String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }
}
