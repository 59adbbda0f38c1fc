/* Stand-in for the platform host: routes queries to archived data; there is no archive here. */
package kd.bos.db.archive;

public class ArchiveRoute implements AutoCloseable {

    public static ArchiveRoute mapRoute(String routeKey, String archiveKey) {
        return new ArchiveRoute();
    }

    @Override
    public void close() {
    }
}
