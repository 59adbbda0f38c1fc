/*
 * Stand-in for the platform host: a limit on concurrent runs per type; the number of slots is the
 * input's setting "concurrencyLimit" (default 10).
 */
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.HostInput;
import kd.bos.limiter.exception.AcquireFailedException;

public class ConcurrencyLimiter {

    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    private final String concurrentID;

    private ConcurrencyLimiter(String concurrentID) {
        this.concurrentID = concurrentID;
    }

    public static synchronized ConcurrencyLimiter acquire(String type, String name) throws AcquireFailedException {
        Integer limit = HostInput.section("settings").getInteger("concurrencyLimit");
        if (HELD.values().stream().filter(type::equals).count() >= (limit == null ? 10 : limit)) {
            throw new AcquireFailedException(type + " " + name);
        }
        String id = UUID.randomUUID().toString();
        HELD.put(id, type);
        return new ConcurrencyLimiter(id);
    }

    public static void release(String concurrentID) {
        HELD.remove(concurrentID);
    }

    /** The slots taken and not released. */
    public static int held() {
        return HELD.size();
    }

    public String getConcurrentID() {
        return concurrentID;
    }
}
