package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's profile (user-center/user/profile). Times are "yyyy-MM-dd HH:mm:ss" text;
 * memberExpireAt is null or empty without a membership.
 */
public class UcUserProfileBean {

    @SerializedName("id")
    private long id;
    @SerializedName("userNo")
    private String userNo;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatarUrl")
    private String avatarUrl;
    /** Coins. */
    @SerializedName("points")
    private long points;
    @SerializedName("growthValue")
    private long growthValue;
    @SerializedName("emailMasked")
    private String emailMasked;
    @SerializedName("mobileMasked")
    private String mobileMasked;
    @SerializedName("registerAt")
    private String registerAt;
    @SerializedName("memberExpireAt")
    private String memberExpireAt;
    @SerializedName("memberGroupId")
    private long memberGroupId;
    @SerializedName("province")
    private String province;
    @SerializedName("city")
    private String city;

    public long getId() {
        return id;
    }

    public String getUserNo() {
        return userNo;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public long getPoints() {
        return points;
    }

    public long getGrowthValue() {
        return growthValue;
    }

    public String getEmailMasked() {
        return emailMasked;
    }

    public String getMobileMasked() {
        return mobileMasked;
    }

    public String getRegisterAt() {
        return registerAt;
    }

    public String getMemberExpireAt() {
        return memberExpireAt;
    }

    public long getMemberGroupId() {
        return memberGroupId;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
