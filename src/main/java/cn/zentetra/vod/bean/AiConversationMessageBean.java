/*
 * Public-field holder for one conversation message: role, content, status, task id, recognized
 * title, catalog flag and films.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class AiConversationMessageBean {
    public long id;
    public String role;
    public String content;
    public String status;
    public String taskId;
    public String recognizedTitle;
    public boolean notInCatalog;
    public List<VodBean> films;
}
