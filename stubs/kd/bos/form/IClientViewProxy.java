/* Stand-in for the platform host: sends actions to the web client. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
