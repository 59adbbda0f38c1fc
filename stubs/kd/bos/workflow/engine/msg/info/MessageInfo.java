/* Stand-in for the platform host: a message to users. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private String title;
    private String content;
    private String tag;
    private String messageType;
    private List<Long> userIds;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    @Override
    public String toString() {
        return userIds + " " + title + ": " + content;
    }

    public void setContentUrl(String contentUrl) {
        this.content = content + " " + contentUrl;
    }
}
