/* Stand-in for the platform host: the one current request context (user, tenant, account, language). */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * One context serves every thread in this stub, while the platform keeps one per thread;
     * copyAndSet also sets the given object without copying it.
     */
    private static RequestContext current = new RequestContext();

    private long userId = 1L;
    private String userName = "";
    private String tenantId = "";
    private String accountId = "";
    private Lang lang = Lang.zh_CN;

    public static RequestContext getOrCreate() {
        return current;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    /** A thread of the pool takes over the context of the request that started it. */
    public static RequestContext copyAndSet(RequestContext context) {
        set(context);
        return context;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
