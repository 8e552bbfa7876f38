package cn.zentetra.vod.bean

import eb.c_2

/**
 * No defaults, so each argument must be passed, even when null.
 */
data class LocationParsed(
    @c_2("country")
    val country: String?,

    @c_2("province")
    val province: String?,

    @c_2("city")
    val city: String?,

    @c_2("district")
    val district: String?,

    @c_2("location_full")
    val locationFull: String?
)
