/*
 * Gson turns the startup response into a tree: StartBean holds five sections, each a static nested
 * class whose fields are set only while parsing, since there are no setters. Each getter returns
 * the stored value as it is. An absent key therefore gives null for objects and lists and 0 or
 * false for primitives, unless a field initializer supplies a default. Because the whole tree goes
 * through Java serialization, every class reachable from these fields must also implement
 * Serializable; one that does not makes writing throw NotSerializableException.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The startup configuration (content/app/startup, also the "startup" part of the bootstrap):
 * splash ads, operation switches, member groups, hot search words and document texts.
 * Serializable so it can be cached on disk between starts.
 */
public class StartBean implements Serializable {

    /**
     * Null when the response has no start_data key, so each step of getStartData().getSplashAd()
     * needs a null check.
     */
    @SerializedName("start_data")
    private StartData startData;
    @SerializedName("ops")
    private OpsSettings ops;
    /**
     * Kept in the order the server sends them; nothing in this class sorts groups by sort or
     * level.
     */
    @SerializedName("member_groups")
    private List<MemberGroupItem> memberGroups;
    /**
     * Null when hot_words is absent, and an empty list when the key holds [].
     */
    @SerializedName("hot_words")
    private List<String> hotWords;
    @SerializedName("document")
    private Document document;

    public StartData getStartData() {
        return startData;
    }

    public OpsSettings getOps() {
        return ops;
    }

    public List<MemberGroupItem> getMemberGroups() {
        return memberGroups;
    }

    /**
     * Returns the same list reference as getMemberGroups, so a change made through one is seen
     * through the other.
     */
    public List<MemberGroupItem> getMemberGroup() {
        return memberGroups;
    }

    public List<String> getHotWords() {
        return hotWords;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * The splash ad, and the ad shown when the splash ad is off.
     */
    public static class StartData implements Serializable {
        /**
         * The two ads are parsed independently, so either may be null while the other is set.
         */
        @SerializedName("splash_ad")
        private Ad splashAd;
        @SerializedName("fallback_ad")
        private Ad fallbackAd;

        public Ad getSplashAd() {
            return splashAd;
        }

        public Ad getFallbackAd() {
            return fallbackAd;
        }
    }

    /**
     * An ad picture; status 1 means it is on.
     */
    public static class Ad implements Serializable {
        /**
         * An absent status parses as 0, so an ad without the key counts as off.
         */
        @SerializedName("status")
        private int status;
        @SerializedName("image_url")
        private String imageUrl;

        public int getStatus() {
            return status;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Operation switches. A missing section leaves the defaults of the screens.
     */
    public static class OpsSettings implements Serializable {
        /**
         * A missing section stays null rather than becoming an object with defaults, so the true
         * defaults below apply only when the section itself is present.
         */
        @SerializedName("maintenance")
        private MaintenancePayload maintenance;
        @SerializedName("download")
        private DownloadPayload download;
        @SerializedName("cast")
        private CastPayload cast;

        public MaintenancePayload getMaintenance() {
            return maintenance;
        }

        public DownloadPayload getDownload() {
            return download;
        }

        public CastPayload getCast() {
            return cast;
        }
    }

    /**
     * Maintenance mode: on only when enabled is sent as true. featureEnabled is true unless sent
     * as false.
     */
    public static class MaintenancePayload implements Serializable {
        @SerializedName("enabled")
        private boolean enabled;
        @SerializedName("title")
        private String title;
        @SerializedName("content")
        private String content;
        @SerializedName("link")
        private String link;
        @SerializedName("footer")
        private String footer;
        /**
         * The true default holds only because Gson builds this class through its implicit no-arg
         * constructor, which runs the initializer. Adding a constructor with parameters and no
         * no-arg one would make Gson skip initializers, and an absent key would then read false.
         */
        @SerializedName("feature_enabled")
        private boolean featureEnabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getLink() {
            return link;
        }

        public String getFooter() {
            return footer;
        }

        public boolean isFeatureEnabled() {
            return featureEnabled;
        }
    }

    /**
     * Download switch (true unless sent as false), the member levels allowed to download and the
     * concurrent downloads per member group.
     */
    public static class DownloadPayload implements Serializable {
        /**
         * Its true default relies on the no-arg constructor, just as featureEnabled does.
         */
        @SerializedName("enabled")
        private boolean enabled = true;
        /**
         * A list rather than a map, so finding a group's limit means scanning for its groupId;
         * nothing here rejects two entries with the same groupId.
         */
        @SerializedName("group_concurrencies")
        private List<DownloadGroupConcurrency> groupConcurrencies;
        /**
         * The elements are boxed Integers, so a JSON null inside the array becomes a null element,
         * which throws NullPointerException if unboxed to int.
         */
        @SerializedName("levels")
        private List<Integer> levels;

        public boolean isEnabled() {
            return enabled;
        }

        public List<DownloadGroupConcurrency> getGroupConcurrencies() {
            return groupConcurrencies;
        }

        public List<Integer> getLevels() {
            return levels;
        }
    }

    public static class DownloadGroupConcurrency implements Serializable {
        /**
         * Both fields read 0 when their key is missing, so an entry without concurrency carries a
         * limit of 0.
         */
        @SerializedName("group_id")
        private int groupId;
        @SerializedName("concurrency")
        private int concurrency;

        public int getGroupId() {
            return groupId;
        }

        public int getConcurrency() {
            return concurrency;
        }
    }

    /**
     * Casting switch (true unless sent as false), its page texts, tutorials and the member
     * levels allowed to cast.
     */
    public static class CastPayload implements Serializable {
        /**
         * The true default holds under the same no-arg-constructor condition as the other enabled
         * flags.
         */
        @SerializedName("enabled")
        private boolean enabled = true;
        @SerializedName("title")
        private String title;
        @SerializedName("subtitle")
        private String subtitle;
        @SerializedName("tutorials")
        private List<CastTutorial> tutorials;
        @SerializedName("levels")
        private List<Integer> levels;

        public boolean isEnabled() {
            return enabled;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public List<CastTutorial> getTutorials() {
            return tutorials;
        }

        public List<Integer> getLevels() {
            return levels;
        }
    }

    /**
     * A casting tutorial; type "external" opens url, any other type shows content.
     */
    public static class CastTutorial implements Serializable {
        @SerializedName("title")
        private String title;
        /**
         * Null when the key is absent, which is not "external".
         */
        @SerializedName("type")
        private String type;
        @SerializedName("url")
        private String url;
        @SerializedName("content")
        private String content;

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * A member group (id, also read as getGroupId) with its growth levels.
     */
    public static class MemberGroupItem implements Serializable {
        /**
         * Either key fills this field; if one object carries both, the one that comes later in the
         * JSON overwrites the earlier. It is stored as a long, so ids beyond the int range survive
         * parsing.
         */
        @SerializedName(value = "id", alternate = {"group_id"})
        private long id;
        @SerializedName("group_code")
        private String groupCode;
        @SerializedName("group_name")
        private String groupName;
        /**
         * An absent key reads false.
         */
        @SerializedName("is_vip")
        private boolean isVip;
        @SerializedName("level")
        private int level;
        @SerializedName("sort")
        private int sort;
        @SerializedName("status")
        private int status;
        @SerializedName("allow_non_member_try_see")
        private boolean allowNonMemberTrySee;
        @SerializedName("non_member_try_see_minutes")
        private int nonMemberTrySeeMinutes;
        /**
         * Null when absent; the levels are not sorted here, so their order is the server's.
         */
        @SerializedName("growth_level")
        private List<MemberGroupGrowthLevelItem> growthLevel;

        public long getId() {
            return id;
        }

        public long getGroupId() {
            return id;
        }

        public String getGroupCode() {
            return groupCode;
        }

        public String getGroupName() {
            return groupName;
        }

        public boolean isVip() {
            return isVip;
        }

        public int getLevel() {
            return level;
        }

        public int getSort() {
            return sort;
        }

        public int getStatus() {
            return status;
        }

        public boolean getAllowNonMemberTrySee() {
            return allowNonMemberTrySee;
        }

        public int getNonMemberTrySeeMinutes() {
            return nonMemberTrySeeMinutes;
        }

        public List<MemberGroupGrowthLevelItem> getGrowthLevel() {
            return growthLevel;
        }
    }

    /**
     * A growth level of a member group, reached from rangeStart growth up to rangeEnd. The
     * growth, min and max getters read the same two bounds.
     */
    public static class MemberGroupGrowthLevelItem implements Serializable {
        @SerializedName("level")
        private int level;
        @SerializedName("name")
        private String name;
        @SerializedName("color")
        private String color;
        @SerializedName("hint")
        private String hint;
        @SerializedName("icon")
        private String icon;
        /** Badge picture of the level on the user page. */
        @SerializedName("vip_level_image")
        private String vipLevelImage;
        /**
         * Three keys map to this field. With {"min_growth":100,"max_growth":499}, getRangeStart,
         * getMinGrowth and getGrowth all give 100, and getRangeEnd and getMaxGrowth give 499. An
         * absent bound reads 0.
         */
        @SerializedName(value = "range_start", alternate = {"min_growth", "growth"})
        private long rangeStart;
        @SerializedName(value = "range_end", alternate = {"max_growth"})
        private long rangeEnd;

        public int getLevel() {
            return level;
        }

        public String getName() {
            return name;
        }

        public String getColor() {
            return color;
        }

        public String getHint() {
            return hint;
        }

        public String getIcon() {
            return icon;
        }

        public String getVipLevelImage() {
            return vipLevelImage;
        }

        public long getRangeStart() {
            return rangeStart;
        }

        public long getMinGrowth() {
            return rangeStart;
        }

        public long getGrowth() {
            return rangeStart;
        }

        public long getRangeEnd() {
            return rangeEnd;
        }

        public long getMaxGrowth() {
            return rangeEnd;
        }
    }

    /**
     * Texts of the app's documents.
     */
    public static class Document implements Serializable {
        /**
         * Null when register is absent, so getDocument().getRegister().getTip() needs a check at
         * each step.
         */
        @SerializedName("register")
        private Register register;

        public Register getRegister() {
            return register;
        }
    }

    public static class Register implements Serializable {
        /** A hint shown to guests on the user page. */
        @SerializedName("tip")
        private String tip;

        public String getTip() {
            return tip;
        }
    }
}
