/*
 * Public-field holder for which assistant features are ready, the remaining quota for each, and
 * display settings for the chat and comment UIs.
 */
package cn.zentetra.vod.bean;

public class AiCapabilities {
    public boolean ready;
    public boolean chat;
    public boolean comment;
    public boolean search;
    /**
     * Boxed Boolean, so it can stay null, while the primitive flags default to false.
     */
    public Boolean allowCollapse;
    public int chatRemaining;
    public int commentRemaining;
    public int searchRemaining;
    public ChatUi chatUi;
    public CommentUi commentUi;

    public static class ChatUi {
        public String nickname;
        public String avatarUrl;
        public String inputPlaceholder;
        public boolean imageUploadEnabled;
        public int maxImages;
        public long maxImageBytes;
    }

    public static class CommentUi {
        public String nickname;
        public String avatarUrl;
        public String buttonIconUrl;
    }
}
