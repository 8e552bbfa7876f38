/*
 * Public-field holder for one conversation: id, title, seed answer, search keyword and id,
 * recognized title, a not-in-catalog flag and films.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class AiConversationBean {
    public String id;
    public String title;
    public String seedAnswer;
    public String keyword;
    public String searchId;
    public String recognizedTitle;
    public boolean notInCatalog;
    public List<VodBean> films;
}
