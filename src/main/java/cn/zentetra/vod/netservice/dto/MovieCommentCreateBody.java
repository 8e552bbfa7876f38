package cn.zentetra.vod.netservice.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a new comment (content/movie/{id}/comments). parentId is the top-level comment a reply
 * belongs to and replyToCommentId the comment answered; both are 0 for a top-level comment.
 * requestId lets the server drop a repeated submission.
 */
public class MovieCommentCreateBody {

    @SerializedName("content")
    public final String content;
    @SerializedName("parentId")
    public final int parentId;
    @SerializedName("replyToCommentId")
    public final int replyToCommentId;
    @SerializedName("requestId")
    public final String requestId;

    public MovieCommentCreateBody(String content, int parentId, int replyToCommentId, String requestId) {
        this.content = content;
        this.parentId = parentId;
        this.replyToCommentId = replyToCommentId;
        this.requestId = requestId;
    }
}
