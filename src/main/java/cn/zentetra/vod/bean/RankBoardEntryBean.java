/*
 * Holds one ranked entry of a leaderboard: its position, the item it points to, a numeric value
 * and that value's display text, as filled from JSON by Gson. The nested Subject carries the
 * item's details and resolves a corner tag from explicit tag fields or, failing those, from its
 * VIP and pay-per-view flags. Getters return empty strings, an empty list or a new object in place
 * of null, so display code can chain calls without null checks.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * 榜单条目 Bean
 */
public class RankBoardEntryBean {

    private int      rank;
    private Subject  subject;
    private double   value;
    private String   valueText;

    public int getRank() {
        return rank;
    }

    /**
     * A missing subject yields a new blank Subject each call, so anything set on it is not kept in
     * this entry.
     */
    public Subject getSubject() {
        return subject == null ? new Subject() : subject;
    }

    public double getValue() {
        return value;
    }

    public String getValueText() {
        return valueText == null ? "" : valueText;
    }

    public static class Subject {

        private long id;

        private String title;

        private String coverImg;

        private String contentType;

        private String contentTypeLabel;

        /**
         * Gson fills this field from whichever of the listed keys the JSON carries, so several
         * response shapes land here.
         */
        @SerializedName(value = "remarks", alternate = {"statusText", "status_text", "vod_remarks", "vodRemarks", "remark"})
        private String remarks;
        @SerializedName(value = "resourceVersion", alternate = {"vod_version", "version"})
        private String resourceVersion;

        private double score;

        private String actors;

        private String intro;
        private String nickname;
        private String avatarUrl;
        private int releaseYear;
        private List<String> categoryNames;

        /**
         * Used as a flag: the tag getters below treat exactly 1 as set and every other value as
         * unset.
         */
        @SerializedName("isVip")
        private int    isVip;
        @SerializedName("isPayPerView")
        private int    isPayPerView;

        @SerializedName(value = "tagText", alternate = {"cornerTag", "tagName"})
        private String tagText;

        @SerializedName(value = "tagColor", alternate = {"color"})
        private String tagColor;

        @SerializedName(value = "tagTextColor", alternate = {"textColor"})
        private String tagTextColor;

        @SerializedName(value = "tagPriority", alternate = {"priority"})
        private int tagPriority;


        public long getId() {
            return id;
        }

        public String getTitle() {
            return title == null ? "" : title;
        }

        public String getCoverImg() {
            return coverImg == null ? "" : coverImg;
        }

        public String getContentType() {
            return contentType == null ? "" : contentType;
        }

        public String getContentTypeLabel() {
            return contentTypeLabel == null ? "" : contentTypeLabel;
        }

        public String getRemarks() {
            // Trimmed on each read, so stray spaces in the response never reach the screen.
            return remarks == null ? "" : remarks.trim();
        }

        public String getResourceVersion() {
            return resourceVersion == null ? "" : resourceVersion.trim();
        }

        public double getScore() {
            return score;
        }

        public String getActors() {
            return actors == null ? "" : actors;
        }

        public String getIntro() {
            return intro == null ? "" : intro;
        }

        public String getNickname() {
            return nickname == null ? "" : nickname;
        }

        public String getAvatarUrl() {
            return avatarUrl == null ? "" : avatarUrl;
        }

        public int getReleaseYear() {
            return releaseYear;
        }

        public List<String> getCategoryNames() {
            // An absent list gives an immutable empty list; callers must not try to add to it.
            return categoryNames == null ? Collections.emptyList() : categoryNames;
        }

        public int getIsVip() {
            return isVip;
        }

        public int getIsPayPerView() {
            return isPayPerView;
        }

        /**
         * Explicit tag text wins when it has non-blank content; otherwise the VIP flag is checked
         * before the pay-per-view flag. Example: tagText "  ", isVip 1, isPayPerView 1 gives
         * "VIP"; with isVip 0 it gives "付费".
         */
        public String getTagText() {
            if (tagText != null && !tagText.trim().isEmpty()) {
                return tagText.trim();
            }
            if (isVip == 1) {
                return "VIP";
            }
            if (isPayPerView == 1) {
                return "付费";
            }
            return "";
        }

        /**
         * Follows the same order as getTagText, so a derived tag always gets its matching fixed
         * color.
         */
        public String getTagColor() {
            if (tagColor != null && !tagColor.trim().isEmpty()) {
                return tagColor.trim();
            }
            if (isVip == 1) {
                return "#FF7D00";
            }
            if (isPayPerView == 1) {
                return "#E6A23C";
            }
            return "";
        }

        /**
         * One shared text color covers both derived tags; with no explicit value and neither flag
         * set it returns an empty string.
         */
        public String getTagTextColor() {
            if (tagTextColor != null && !tagTextColor.trim().isEmpty()) {
                return tagTextColor.trim();
            }
            if (isVip == 1 || isPayPerView == 1) {
                return "#FFFFFF";
            }
            return "";
        }

        public int getTagPriority() {
            return tagPriority;
        }
    }
}
