/*
 * Maps agreement codes to short Chinese labels and decides a term's display title and code match.
 * A code is always trusted first. Only when it is blank does the code fall back to the text
 * between 《 and 》 in the name, or the whole trimmed name if 《 is missing.
 */
package cn.zentetra.vod.bean

/** 登录端协议展示：以 [code] 为第一依据，标题作兜底 */
object AuthTermPresets {
    const val USER_AGREEMENT = "user_agreement"
    const val PRIVACY_POLICY = "privacy_policy"
    const val SERVICE_AGREEMENT = "service_agreement"
    /** 用户服务条款（短标签「服务条款」） */
    const val SERVICE_TERMS = "service_terms"
    /** 短标签「隐私反馈」→ privacy_feedback */
    const val PRIVACY_FEEDBACK = "privacy_feedback"
    /** 会员服务协议 */
    const val MEMBER_AGREEMENT = "member_agreement"

    /** 登录默认勾选的 code */
    val loginDefaultCodes: List<String> = listOf(USER_AGREEMENT, PRIVACY_POLICY)

    private val labels: Map<String, String> = mapOf(
        USER_AGREEMENT to "用户协议",
        PRIVACY_POLICY to "隐私政策",
        SERVICE_AGREEMENT to "服务协议",
        SERVICE_TERMS to "服务条款",
        PRIVACY_FEEDBACK to "隐私反馈",
        MEMBER_AGREEMENT to "会员服务协议",
    )

    /**
     * The code is trimmed before lookup, so " user_agreement " finds its label. A null or unknown
     * code yields an empty string, never null.
     */
    fun getLabel(code: String?): String = labels[code?.trim().orEmpty()].orEmpty()

    /**
     * For example, code "member_agreement" gives 会员服务协议. A blank code with name "《隐私反馈》" gives
     * 隐私反馈.
     */
    fun resolveTitle(term: AuthTermBean): String {
        val byCode = getLabel(term.code)
        if (byCode.isNotEmpty()) return byCode
        // --- name 兜底：“《隐私反馈》” → 隐私反馈 ---
        return term.name?.trim()?.substringAfter("《")?.substringBefore("》").orEmpty()
    }

    /** 按 code 匹配协议：有 code 时精确比较，否则按标题匹配 */
    fun matchesCode(term: AuthTermBean, code: String): Boolean {
        val termCode = term.code?.trim().orEmpty()
        // When the term has a code, the name is never consulted, even if it would match.
        if (termCode.isNotEmpty()) return termCode == code
        // An unrecognised code has no label to compare against, so terms without codes cannot
        // match it.
        val label = getLabel(code)
        if (label.isEmpty()) return false
        // --- 无 code 时按标题宽松匹配（前缀或包含，忽略大小写） ---
        val short = term.name?.trim()?.substringAfter("《")?.substringBefore("》").orEmpty()
        // The contains check already covers the prefix case, ignoring case.
        return short.startsWith(label, ignoreCase = true) || short.contains(label, ignoreCase = true)
    }
}
