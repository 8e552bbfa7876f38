/*
 * Formats a byte as two lowercase hex digits; negative values wrap, so -1 gives ff.
 */
package app.download.core

fun Byte.toHex() = "%02x".format(this)
