/*
 * Turns a playlist entry name into a short episode label by removing the title name and source or
 * line prefixes, and joins labels with titles for display. extractLabel does the core work:
 * cleanTitle strips source prefixes, then a leading copy of the title and its separators is
 * removed. deriveEpisodeLabel adds rejections on top and returns an empty string when the label is
 * missing, names a source, is not episode-shaped or does not tell entries apart. The regexes and
 * word lists at the end decide what counts as an episode or a source marker.
 */
package app.playback

import cn.zentetra.vod.bean.UrlBean
import cn.zentetra.vod.bean.VodBean

object TitleNormalizer {
    private const val FULLWIDTH_COLON = '：'
    
    fun normalizeLabel(value: String): String {
        // Example: "EP 1" and "ep1" both become "ep1", so they count as one label when checking
        // distinctness.
        return value.lowercase().replace(Regex("\\s+"), "")
    }

    @JvmStatic
    fun mergeTitles(vodTitle: String?, selectedTitle: String?): String {
        val vodName = vodTitle?.trim().orEmpty()
        // Example: title "Show" with entry "Show 第1集" gives label "第1集" and merged result "Show
        // 第1集".
        val selectedLabel = extractLabel(vodName, selectedTitle)
        if (vodName.isEmpty()) return selectedLabel
        if (selectedLabel.isEmpty()) return vodName
        return when {
            selectedLabel == vodName -> vodName
            selectedLabel.startsWith(vodName) -> selectedLabel
            else -> "$vodName $selectedLabel"
        }
    }

    @JvmStatic
    fun deriveEpisodeLabel(vod: VodBean, urlIndex: Int, allUrls: List<UrlBean>?): String {
        val allUrlList = allUrls ?: return ""
        if (urlIndex < 0 || urlIndex >= allUrlList.size) return ""
        if (allUrlList.size <= 1) return ""
        val vodName = vod.vodName?.trim().orEmpty()
        val selectedTitle = allUrlList[urlIndex].name
        val label = extractLabel(vodName, selectedTitle)
        if (label.isEmpty()) return ""
        if (isSourceLabel(label)) return ""
        if (!isEpisodeLabel(label)) return ""
        // Example: entries "第1集" and "第2集" with urlIndex 1 return "第2集"; a movie type, or entries
        // with fewer than two distinct episode labels, return "".
        if (isLabelAmbiguous(vod.typeName, allUrlList, vodName)) return ""
        return label
    }

    fun isEpisodeLabel(label: String): Boolean {
        val trimmed = label.trim()
        if (trimmed.isEmpty()) return false
        // Accepts forms such as "第12集", "ep 3", a bare "12", or text containing a marker like
        // "Part 2".
        if (CHINESE_NUMBER_REGEX.matches(trimmed)) return true
        if (EPISODE_REGEX.matches(trimmed)) return true
        return EPISODE_MARKER_REGEX.containsMatchIn(trimmed)
    }

    fun isSourceLabel(label: String): Boolean {
        val trimmed = label.trim()
        if (trimmed.isEmpty()) return false
        if (SOURCE_LABEL_REGEX.matches(trimmed)) return true
        return SOURCE_WORDS.any { marker ->
            trimmed == marker || trimmed.startsWith("$marker ")
        }
    }

    @JvmStatic
    fun isMovieType(typeName: String?): Boolean {
        val normalized = typeName?.trim()?.lowercase().orEmpty()
        return MOVIE_WORDS.contains(normalized)
    }

    private fun isLabelAmbiguous(typeName: String?, allUrls: List<UrlBean>, vodName: String): Boolean {
        if (isMovieType(typeName)) return true
        val labels = allUrls.asSequence()
            .map { extractLabel(vodName, it.name) }
            .filter { it.isNotEmpty() }
            .filterNot { isSourceLabel(it) }
            .filter { isEpisodeLabel(it) }
            .map { normalizeLabel(it) }
            .distinct()
            .take(2)
            .toList()
        return labels.size <= 1
    }

    @JvmStatic
    fun extractLabel(vodName: String?, selectedTitle: String?): String {
        val trimmedSelected = selectedTitle?.trim().orEmpty()
        if (trimmedSelected.isEmpty()) return ""
        val cleaned = cleanTitle(trimmedSelected)
        if (cleaned.isEmpty()) return ""
        val trimmedVod = vodName?.trim().orEmpty()
        if (trimmedVod.isEmpty()) return cleaned
        return when {
            cleaned == trimmedVod -> ""
            cleaned.startsWith(trimmedVod) -> {
                val suffix = cleaned.substringAfter(trimmedVod)
                // Example: title "Show" and entry "Show - EP 2" leave " - EP 2", which loses its
                // leading space and dash to become "EP 2".
                val label = suffix.dropWhile { it.isWhitespace() || it == '-' || it == '_' || it == ':' || it == FULLWIDTH_COLON || it == '|' || it == '/' || it == '\\' }.trim()
                cleanTitle(label)
            }
            else -> cleaned
        }
    }

    private fun cleanTitle(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return ""
        val prefixMatch = SOURCE_PREFIX_REGEX.find(trimmed)
        if (prefixMatch != null) {
            return prefixMatch.groupValues[1].trim()
        }
        SOURCE_WORDS.forEach { marker ->
            if (trimmed == marker) return ""
            if (trimmed.startsWith(marker)) {
                val suffix = trimmed.substringAfter(marker)
                // Example: "线路: 第2集" returns "第2集"; if the rest is not episode-shaped, the next
                // marker is tried and in the end the whole text is kept.
                val label = suffix.dropWhile { it.isWhitespace() || it == '-' || it == '_' || it == ':' || it == FULLWIDTH_COLON || it == '|' || it == '/' || it == '\\' }.trim()
                if (label.isEmpty()) return ""
                if (isEpisodeLabel(label)) return label
            }
        }
        return trimmed
    }

    private val EPISODE_REGEX = Regex("(?i)^(?:e|ep|episode)?\\s*\\d+(?:\\.\\d+)?$")
    private val EPISODE_MARKER_REGEX = Regex("(?i)\\b(ep|episode|part|vol|volume|chapter)\\s*\\d+(?:\\.\\d+)?\\b")
    /**
     * Needs a leading 第, a run of digits or Chinese numerals, and one unit character at the end,
     * as in "第十二集" or "第3季".
     */
    private val CHINESE_NUMBER_REGEX = Regex("^第\\s*[0-9一二三四五六七八九十百千万零两]+(?:\\.\\d+)?\\s*[集话期部篇章季幕回]$")
    private val SOURCE_LABEL_REGEX = Regex("(?i)^(?:source|line|route|group|play ?source|cdn)\\s*[:#-]?\\s*[a-z0-9_-]*$")
    private val SOURCE_PREFIX_REGEX = Regex("(?i)^(?:source|line|route|group|play ?source|cdn)\\s*[:#-]?\\s*[a-z0-9_-]*\\s+(.+)$")
    private val SOURCE_WORDS = listOf(
        "资源组",
        "资源",
        "播放源",
        "片源",
        "线路"
    )
    private val MOVIE_WORDS = setOf("movie", "电影")
}
