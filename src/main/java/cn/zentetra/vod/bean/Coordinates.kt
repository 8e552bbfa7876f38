/*
 * Holds a latitude and longitude pair, where either value may be null.
 */
package cn.zentetra.vod.bean

data class Coordinates(
    val lat: Double?,
    val lng: Double?
)
