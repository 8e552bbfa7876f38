/*
 * Has the same nullable fields as LocationInfo but is a distinct type.
 */
package cn.zentetra.vod.bean

data class LocationResp(
    val ip: String?,
    val location: String?,
    val nation: String?,
    val province: String?,
    val city: String?,
    val district: String?,
    val adcode: String?,
    val coordinates: Coordinates?
    )
