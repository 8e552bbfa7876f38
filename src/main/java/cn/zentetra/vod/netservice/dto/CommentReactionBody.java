package cn.zentetra.vod.netservice.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a vote on a comment: 1 up, -1 down.
 */
public class CommentReactionBody {

    @SerializedName("vote")
    public final int vote;

    public CommentReactionBody(int vote) {
        this.vote = vote;
    }
}
