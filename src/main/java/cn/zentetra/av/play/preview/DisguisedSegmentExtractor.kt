package cn.zentetra.av.play.preview

/**
 * 从伪装成图片的分段数据中提取 MPEG-TS 数据。
 * 某些分段会在 TS 数据前包裹一个图片外壳：
 *   外壳   = 图片（JPEG/PNG）
 *   载荷   = [MPEG-TS 数据]
 *   封装包 = [外壳] + [载荷]
 *
 * 查找 TS 同步点时只扫描前 MAX_SCAN 字节（而不是整个文件）。
 */
object DisguisedSegmentExtractor {
    /**
     * 扫描 MPEG-TS 同步点的字节上限（256 KiB）。
     */
    private const val MAX_SCAN = 256 * 1024

    // MPEG-TS packet size
    private const val TS_PACKET = 188

    /**
     * 在前 MAX_SCAN 字节中查找后续包位置也是同步字节的 0x47。
     */
    private fun findTsStart(bs: ByteArray): Int? {
        // Indexes past the end are caught by the bounds check in hasTsSyncAt. For example, a size
        // of 1000 scans offsets 0..435.
        val limit = minOf(bs.size - TS_PACKET * 3, MAX_SCAN).coerceAtLeast(0)
        for (i in 0 until limit) {
            if (bs[i] != 0x47.toByte()) continue
            if (hasTsSyncAt(bs, i)) return i
        }
        return null
    }

    /**
     * 检查 offset 之后 4 个 188 字节包的起始位置是否都是同步字节 0x47。
     * 位置达到 `limit` 时视为不匹配。
     */
    private fun hasTsSyncAt(bs: ByteArray, offset: Int, limit: Int = bs.size): Boolean {
        for (k in 1 until 5) {
            val idx = offset + k * TS_PACKET
            // idx is compared before it is read, so no byte at or past limit is ever examined.
            if (idx >= limit || bs[idx] != 0x47.toByte()) return false
        }
        return true
    }

    /**
     * 在 data 的前 `length` 字节（限制在 0..data.size 之间）内查找 MPEG-TS 起始位置。
     * 有效数据不足 5 个包或找不到同步点时返回 null。
     */
    fun findMpegTsStart(data: ByteArray, length: Int): Int? {
        val actualLimit = length.coerceIn(0, data.size)
        // A sync point plus four more packet starts needs 5 * 188 = 940 bytes.
        if (actualLimit < TS_PACKET * 5) return null
        if (data[0] == 0x47.toByte() && hasTsSyncAt(data, 0, actualLimit)) return 0
        // i stays at most actualLimit - 940, so the last check at i + 752 is inside the limit. For
        // example, an actualLimit of 1000 scans 0..60.
        val maxI = minOf(actualLimit - TS_PACKET * 5, MAX_SCAN)
        for (i in 0..maxI) {
            if (data[i] != 0x47.toByte()) continue
            if (hasTsSyncAt(data, i, actualLimit)) return i
        }
        return null
    }

    /**
     * 判断给定负载是否看起来像真实 MPEG-TS（不需要剥离）。
     */
    fun isMpegTs(payload: ByteArray): Boolean {
        if (payload.size < TS_PACKET * 5) return false
        return payload[0] == 0x47.toByte() && hasTsSyncAt(payload, 0)
    }

    /**
     * 如果字节数组在 TS 数据前带有外壳，则剥离外壳并返回 MPEG-TS 部分。
     * 如果已经是 TS 或找不到同步点，则原样返回。
     */
    fun toMpegTs(payload: ByteArray): ByteArray {
        // Input shorter than one packet is returned unchanged, without scanning.
        if (payload.size < TS_PACKET) return payload
        if (payload[0] == 0x47.toByte() && hasTsSyncAt(payload, 0)) return payload
        val start = findTsStart(payload)
        return if (start != null && start != 0) {
            // The copy drops every byte before the sync point, which removes the image wrapper.
            payload.copyOfRange(start, payload.size)
        } else {
            payload
        }
    }

    /**
     * 判断字节数组是否以 PNG 或 JPEG 图片的魔术字节开头。
     */
    fun looksLikeImageWrapper(bytes: ByteArray): Boolean {
        return looksLikePng(bytes) || looksLikeJpeg(bytes)
    }

    /** JPEG 魔术字节 FF D8 FF */
    fun looksLikeJpeg(bytes: ByteArray): Boolean =
        bytes.size >= 3 &&
        bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()

    /** PNG 魔术字节 89 50 4E 47 0D 0A 1A 0A（只比较前 4 个） */
    fun looksLikePng(bytes: ByteArray): Boolean =
        bytes.size >= 8 &&
        bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
        bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte()
}
