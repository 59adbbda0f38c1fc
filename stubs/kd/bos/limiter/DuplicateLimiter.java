/* Stand-in for the platform host: refuses the same request on the same page again within two seconds. */
package kd.bos.limiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DuplicateLimiter {

    private static final long WINDOW_MILLIS = 2000;
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    public static boolean acquire(String type, String entityId, String pageId) {
        long now = System.currentTimeMillis();
        Long last = LAST.put(type + "|" + entityId + "|" + pageId, now);
        return last == null || now - last >= WINDOW_MILLIS;
    }
}
