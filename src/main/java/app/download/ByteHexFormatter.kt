package app.download

/**
 * 将单个字节转换为两位十六进制字符串
 */
val ByteHexFormatter: Byte.() -> CharSequence = {
    "%02x".format(this)
}
