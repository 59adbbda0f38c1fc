/* Stand-in for the platform host: the message center; sent messages are kept for the example to print. */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    public static void sendMessage(MessageInfo message) {
        SENT.add(message);
    }
}
