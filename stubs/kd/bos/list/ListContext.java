/* Stand-in for the platform host: the context of a list query (archive and route keys). */
package kd.bos.list;

public class ListContext {

    private String archiveKey;
    private String routeKey;

    public String getArchiveKey() {
        return archiveKey;
    }

    public void setArchiveKey(String archiveKey) {
        this.archiveKey = archiveKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }
}
