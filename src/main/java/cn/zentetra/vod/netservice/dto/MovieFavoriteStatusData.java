package cn.zentetra.vod.netservice.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Whether a movie or topic is in the user's favorites, and since when (epoch seconds, 0 when it
 * is not).
 */
public class MovieFavoriteStatusData {

    @SerializedName("favorite")
    private boolean favorite;
    @SerializedName("favTime")
    private long favTime;

    public boolean isFavorite() {
        return favorite;
    }

    public long getFavTime() {
        return favTime;
    }
}
