/* Stand-in for the platform host: builds URLs on the domain of the input's setting "domain". */
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.host.HostInput;

public class UrlService {

    public static String getDomainContextUrl() {
        String domain = HostInput.section("settings").getString("domain");
        return domain == null ? "http://localhost:8080/ierp" : domain;
    }

    public static String getAttachmentFullUrl(String path) {
        try {
            return getDomainContextUrl() + "/attachment/download.do?path=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
