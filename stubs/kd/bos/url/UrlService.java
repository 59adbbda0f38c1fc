/* Stand-in for the platform host: builds URLs on the domain of the input's setting "domain". */
package kd.bos.url;

import kd.bos.host.HostInput;

public class UrlService {

    public static String getDomainContextUrl() {
        String domain = HostInput.section("settings").getString("domain");
        return domain == null ? "http://localhost:8080/ierp" : domain;
    }

    /** The download URL of a stored file; the path is given as stored. */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
