/*
 * Gson maps a login response into nullable fields that default to null, so absent keys stay null;
 * memberGroupId reads either key spelling, and the accessor properties pick the token values.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("device_id") val deviceId: Int? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("userId") val userId: Long? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("accessToken") val accessToken: String? = null,
    @SerializedName("refreshToken") val refreshToken: String? = null,
    @SerializedName(value = "memberGroupId", alternate = ["member_group_id"])
    val memberGroupId: Long? = null,
) {
    /**
     * Uses accessToken, or token when it is null, so either field name supplies the access token.
     */
    val accessTokenValue: String? get() = accessToken ?: token
    val refreshTokenValue: String? get() = refreshToken
    val userIdValue: Long? get() = userId
    val memberGroupIdValue: Long? get() = memberGroupId
}
