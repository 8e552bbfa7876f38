package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user (user-center/token/verify, or built from the profile by UserInfoConverter)
 * as the session keeps it.
 *
 * Several getters read one field under the names different screens use: getUserId, getUid and
 * getId; getNickName, getNickname and getUserNickName; getAvatar, getAvatarUrl and
 * getUserPortrait; getPoints, getCoin and getCoins; getUserEndTime, getMemberExpireTime,
 * getMemberExpireAt and getExpireTime; getGroupId and getMemberGroupId; getGroup and
 * getMemberGroup. The single-letter methods are the names the comment list adapter calls.
 */
public class UserInfoBean {

    @SerializedName(value = "user_id", alternate = {"uid", "id"})
    private int userId;
    /** The login name. */
    @SerializedName(value = "user_name", alternate = {"username", "name"})
    private String userName;
    @SerializedName(value = "user_nick_name", alternate = {"nickname", "nick_name"})
    private String nickName;
    @SerializedName("user_no")
    private String userNo;
    @SerializedName(value = "user_portrait", alternate = {"avatar", "avatar_url"})
    private String avatar;
    /** Coins, also shown as points. */
    @SerializedName(value = "user_points", alternate = {"points", "coin", "coins"})
    private int points;
    /** Growth value as text, for example "120.00". */
    @SerializedName(value = "user_growth", alternate = {"growth_value", "growth"})
    private String growth;
    @SerializedName(value = "user_email", alternate = {"email"})
    private String email;
    @SerializedName(value = "user_phone", alternate = {"mobile"})
    private String mobile;
    /** Registration time in epoch seconds. */
    @SerializedName(value = "user_reg_time", alternate = {"reg_time", "register_at"})
    private int regTime;
    /** Membership expiry in epoch seconds; 0 when there is none. */
    @SerializedName(value = "user_end_time", alternate = {"member_expire_time", "expire_time"})
    private long endTime;
    @SerializedName(value = "group_id", alternate = {"member_group_id"})
    private int groupId;
    @SerializedName(value = "group", alternate = {"member_group"})
    private GroupBean group;
    /** Member level as text. */
    @SerializedName("level")
    private String level;
    @SerializedName("level_info")
    private LevelInfoBean levelInfo;
    /** Growth score as text. */
    @SerializedName("score")
    private String score;
    @SerializedName("header_style")
    private HeaderStyleBean headerStyle;
    @SerializedName("member_info")
    private MemberInfoBean memberInfo;
    @SerializedName("background_info")
    private BackgroundInfo backgroundInfo;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUid() {
        return userId;
    }

    public void setUid(int uid) {
        this.userId = uid;
    }

    public int getId() {
        return userId;
    }

    public String getUsername() {
        return userName;
    }

    public String getUserName() {
        return userName;
    }

    public String getName() {
        return userName;
    }

    public void setName(String name) {
        this.userName = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickname() {
        return nickName;
    }

    public String getUserNickName() {
        return nickName;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarUrl() {
        return avatar;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatar = avatarUrl;
    }

    public String getUserPortrait() {
        return avatar;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getCoin() {
        return points;
    }

    public void setCoin(int coin) {
        this.points = coin;
    }

    public int getCoins() {
        return points;
    }

    public String getGrowthValue() {
        return growth;
    }

    public void setGrowthValue(String growthValue) {
        this.growth = growthValue;
    }

    public String getUserGrowth() {
        return growth;
    }

    public String getGrowth() {
        return growth;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getRegTime() {
        return regTime;
    }

    public void setRegTime(int regTime) {
        this.regTime = regTime;
    }

    public int getRegisterAt() {
        return regTime;
    }

    public long getUserEndTime() {
        return endTime;
    }

    public long getMemberExpireTime() {
        return endTime;
    }

    public void setMemberExpireTime(long memberExpireTime) {
        this.endTime = memberExpireTime;
    }

    public long getMemberExpireAt() {
        return endTime;
    }

    public long getExpireTime() {
        return endTime;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getMemberGroupId() {
        return groupId;
    }

    public GroupBean getGroup() {
        return group;
    }

    public void setGroup(GroupBean group) {
        this.group = group;
    }

    public GroupBean getMemberGroup() {
        return group;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public LevelInfoBean getLevelInfo() {
        return levelInfo;
    }

    public void setLevelInfo(LevelInfoBean levelInfo) {
        this.levelInfo = levelInfo;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public HeaderStyleBean getHeaderStyle() {
        return headerStyle;
    }

    public MemberInfoBean getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(MemberInfoBean memberInfo) {
        this.memberInfo = memberInfo;
    }

    public BackgroundInfo getBackgroundInfo() {
        return backgroundInfo;
    }

    public void setBackgroundInfo(BackgroundInfo backgroundInfo) {
        this.backgroundInfo = backgroundInfo;
    }

    // ---- names used by the comment list adapter ----

    /** levelInfo */
    public LevelInfoBean b() {
        return levelInfo;
    }

    /** score */
    public String l() {
        return score;
    }

    /** userId */
    public int m() {
        return userId;
    }

    /** avatar */
    public String D() {
        return avatar;
    }

    /**
     * The member group: id and name, plus the group's settings.
     */
    public static class GroupBean {
        @SerializedName(value = "group_id", alternate = {"id"})
        private int groupId;
        @SerializedName(value = "group_name", alternate = {"name"})
        private String groupName;
        /** 1 when the group is enabled. */
        @SerializedName("group_status")
        private int groupStatus;
        @SerializedName("group_remark")
        private String groupRemark;
        @SerializedName("group_level")
        private int groupLevel;
        @SerializedName("group_discount")
        private int groupDiscount;
        @SerializedName("group_price")
        private int groupPrice;
        @SerializedName("group_days")
        private int groupDays;
        @SerializedName("group_sort")
        private int groupSort;

        public int getId() {
            return groupId;
        }

        public void setId(int id) {
            this.groupId = id;
        }

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public String getName() {
            return groupName;
        }

        public void setName(String name) {
            this.groupName = name;
        }

        public String getGroupName() {
            return groupName;
        }

        /** The name HomeFragment's VIP label reads (by reflection). */
        public String getGroup_name() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public int getGroupStatus() {
            return groupStatus;
        }

        public void setGroupStatus(int groupStatus) {
            this.groupStatus = groupStatus;
        }

        public String getGroupRemark() {
            return groupRemark;
        }

        public void setGroupRemark(String groupRemark) {
            this.groupRemark = groupRemark;
        }

        public int getGroupLevel() {
            return groupLevel;
        }

        public void setGroupLevel(int groupLevel) {
            this.groupLevel = groupLevel;
        }

        public int getGroupDiscount() {
            return groupDiscount;
        }

        public void setGroupDiscount(int groupDiscount) {
            this.groupDiscount = groupDiscount;
        }

        public int getGroupPrice() {
            return groupPrice;
        }

        public void setGroupPrice(int groupPrice) {
            this.groupPrice = groupPrice;
        }

        public int getGroupDays() {
            return groupDays;
        }

        public void setGroupDays(int groupDays) {
            this.groupDays = groupDays;
        }

        public int getGroupSort() {
            return groupSort;
        }

        public void setGroupSort(int groupSort) {
            this.groupSort = groupSort;
        }
    }

    /**
     * The user's member level.
     */
    public static class LevelInfoBean {
        @SerializedName("level")
        private int level;

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        /** level */
        public int a() {
            return level;
        }
    }

    /**
     * The growth page's header picture.
     */
    public static class HeaderStyleBean {
        @SerializedName("background_image")
        private String backgroundImage;

        public String getBackgroundImage() {
            return backgroundImage;
        }
    }

    /**
     * Membership details.
     */
    public static class MemberInfoBean {
        @SerializedName("member_group_id")
        private int memberGroupId;

        public int getMemberGroupId() {
            return memberGroupId;
        }

        public void setMemberGroupId(int memberGroupId) {
            this.memberGroupId = memberGroupId;
        }
    }

    /**
     * The user page's header background, as chosen in the background settings.
     */
    public static class BackgroundInfo {
        @SerializedName("bg_id")
        private int bgId;
        @SerializedName("bg_name")
        private String bgName;
        @SerializedName("bg_thumb")
        private String bgThumb;
        @SerializedName("bg_img")
        private String bgImg;

        public int getBgId() {
            return bgId;
        }

        public void setBgId(int bgId) {
            this.bgId = bgId;
        }

        public String getBgName() {
            return bgName;
        }

        public void setBgName(String bgName) {
            this.bgName = bgName;
        }

        public String getBgThumb() {
            return bgThumb;
        }

        public void setBgThumb(String bgThumb) {
            this.bgThumb = bgThumb;
        }

        public String getBgImg() {
            return bgImg;
        }

        public void setBgImg(String bgImg) {
            this.bgImg = bgImg;
        }
    }
}
