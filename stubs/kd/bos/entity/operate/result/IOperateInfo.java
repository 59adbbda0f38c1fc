/* Stand-in for the platform host: a message of an operation's result. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
