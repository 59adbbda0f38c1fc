/* Stand-in for the platform host: calls from the server to the web client's controls (the client answers at once here). */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
