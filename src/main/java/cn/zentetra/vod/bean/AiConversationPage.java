/*
 * Holds one page of conversations plus a long total count.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class AiConversationPage {
    public List<AiConversationBean> list;
    public long total;
}
