package cn.zentetra.vod.parser

/**
 * Reads a download title as "show + episode" ("某剧 第3集", "Show EP03", "Show - 03") or as a
 * movie title (no episode mark). The download lists group episodes of one show by [Result.showTitle].
 */
object TitleEpisodeParser {

    data class Result(
        /** The title as given, trimmed. */
        val rawTitle: String,
        /** The show's name for an episode; the whole title for a movie. */
        val showTitle: String,
        /** The episode number, when the title carries one. */
        val episode: Int?,
    ) {
        val isTvSeries: Boolean
            get() = episode != null

        val isMovie: Boolean
            get() = episode == null
    }

    private val patterns = listOf(
        Regex("^(.*?)[\\s_-]*第\\s*(\\d+)\\s*[集话期].*$"),
        Regex("^(.*?)[\\s_-]*(?:EP\\s*|Episode\\s*|E)(\\d+).*$", RegexOption.IGNORE_CASE),
        Regex("^(.*?)\\s+-\\s+(\\d+)\\s*$"),
    )

    fun parse(title: String): Result {
        val raw = title.trim()
        for (pattern in patterns) {
            val match = pattern.find(raw) ?: continue
            val show = match.groupValues[1].trim()
            val episode = match.groupValues[2].toIntOrNull() ?: continue
            if (show.isNotEmpty()) return Result(raw, show, episode)
        }
        return Result(raw, raw, null)
    }
}
