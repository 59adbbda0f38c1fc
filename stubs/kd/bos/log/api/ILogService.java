/* Stand-in for the platform host: the operation log service. */
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo info);

    void addLog(OpLogAppInfo info);
}
