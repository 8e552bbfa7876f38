/*
 * Nullable IP, place names from nation to district, adcode and Coordinates, in one value.
 */
package cn.zentetra.vod.bean

data class LocationInfo(
    val ip: String?,
    val location: String?,
    val nation: String?,
    val province: String?,
    val city: String?,
    val district: String?,
    val adcode: String?,
    val coordinates: Coordinates?
    )
