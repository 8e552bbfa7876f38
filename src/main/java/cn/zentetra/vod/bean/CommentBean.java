package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A comment on a movie, or a reply to one (content/movie/{id}/comments). Top-level comments carry
 * their replies.
 *
 * The single-letter methods are the names the comment list adapter calls; each reads the field
 * named in its comment.
 */
public class CommentBean {

    @SerializedName("id")
    private int id;
    @SerializedName("content")
    private String content;
    @SerializedName("userId")
    private int userId;
    /** The commenter's display name. */
    @SerializedName(value = "userName", alternate = {"comment_name", "nickname"})
    private String userName;
    @SerializedName("avatar")
    private String avatar;
    /** Creation time in epoch seconds. */
    @SerializedName("createTime")
    private long createTime;
    /** A ready-made time text ("3分钟前"); used instead of createTime when present. */
    @SerializedName("createTimeText")
    private String createTimeText;
    @SerializedName("likeCount")
    private int likeCount;
    @SerializedName("dislikeCount")
    private int dislikeCount;
    /** The viewer's vote: 0 none, 1 up, 2 down. */
    @SerializedName("voteStatus")
    private int voteStatus;
    @SerializedName("replyCount")
    private int replyCount;
    @SerializedName("replies")
    private List<CommentBean> replies;
    /** How many replies are shown under the comment; 0 shows one. */
    @SerializedName("expandLimit")
    private int expandLimit;
    /** True when the comment was written by the AI assistant. */
    @SerializedName("isAiReply")
    private boolean aiReply;
    /** True when the comment mentions the AI assistant, so a reply to it asks the AI. */
    @SerializedName("isAiMention")
    private boolean aiMention;
    @SerializedName("userInfo")
    private CommentUserInfo userInfo;
    /** Whether the list shows the full text; kept on the device only. */
    private transient boolean expanded;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getComment_name() {
        return userName;
    }

    public String getName() {
        return userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCreateTimeText() {
        return createTimeText;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getDislikeCount() {
        return dislikeCount;
    }

    public int getVoteStatus() {
        return voteStatus;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public List<CommentBean> getReplies() {
        return replies;
    }

    public int getExpandLimit() {
        return expandLimit;
    }

    public void setExpandLimit(int expandLimit) {
        this.expandLimit = expandLimit;
    }

    public boolean isAiReply() {
        return aiReply;
    }

    public boolean isAiMention() {
        return aiMention;
    }

    public CommentUserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    // ---- names used by the comment list adapter ----

    /** content */
    public String a() {
        return content;
    }

    /** dislikeCount */
    public int b() {
        return dislikeCount;
    }

    /** id */
    public int c() {
        return id;
    }

    /** userName */
    public String f() {
        return userName;
    }

    /** replyCount */
    public int h() {
        return replyCount;
    }

    /** createTime */
    public long l() {
        return createTime;
    }

    /** likeCount */
    public int m() {
        return likeCount;
    }

    /** expandLimit */
    public int o() {
        return expandLimit;
    }

    /** avatar */
    public String q() {
        return avatar;
    }

    /** createTimeText */
    public String r() {
        return createTimeText;
    }

    /** replies */
    public List<CommentBean> s() {
        return replies;
    }

    /** voteStatus */
    public int w() {
        return voteStatus;
    }

    /** userId */
    public int x() {
        return userId;
    }

    /** userInfo */
    public CommentUserInfo y() {
        return userInfo;
    }

    /** expanded */
    public boolean B() {
        return expanded;
    }

    /** setExpanded */
    public void Q(boolean expanded) {
        this.expanded = expanded;
    }

    /** setExpandLimit */
    public void R(int expandLimit) {
        this.expandLimit = expandLimit;
    }

    /**
     * The commenter as embedded in a comment: member level, growth score and avatar.
     */
    public static class CommentUserInfo {
        /** Member group id, as text. */
        @SerializedName("groupId")
        private String groupId;
        /** Member level, as text ("1", "2", ...). */
        @SerializedName("level")
        private String level;
        @SerializedName("score")
        private int score;
        @SerializedName("avatar")
        private String avatar;

        public String getGroupId() {
            return groupId;
        }

        public String getLevel() {
            return level;
        }

        public int getScore() {
            return score;
        }

        public String getAvatar() {
            return avatar;
        }

        /** level */
        public String a() {
            return level;
        }

        /** score */
        public int b() {
            return score;
        }

        /** avatar */
        public String d() {
            return avatar;
        }
    }
}
