/* Stand-in for the platform host: calls and actions from the server to the web client (the client answers at once here). */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);
}
