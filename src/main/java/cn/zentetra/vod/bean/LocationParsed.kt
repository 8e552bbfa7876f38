/*
 * Maps the JSON keys country, province, city, district and location_full to nullable properties,
 * renaming only location_full.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class LocationParsed(
    @SerializedName("country")
    val country: String?,

    @SerializedName("province")
    val province: String?,

    @SerializedName("city")
    val city: String?,

    @SerializedName("district")
    val district: String?,

    @SerializedName("location_full")
    val locationFull: String?
)
