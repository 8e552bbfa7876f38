/*
 * Classifies a login string as phone number, email or username, and offers a label, an input hint
 * and trimming; no state is kept. classifyAccount tries isPhone, then isEmail, then isUsername, so
 * a string that fits several rules takes the first type that matches. isValidAccount is true for
 * anything that is not UNKNOWN.
 */
package app.session

import android.util.Patterns
import java.util.regex.Pattern

/**
 * 账号验证策略类
 * 支持手机号、邮箱、用户名等多种登录方式
 */
object AccountValidator {
    
    /**
     * 账号类型枚举
     */
    enum class AccountType {
        PHONE,      // 手机号
        EMAIL,      // 邮箱
        USERNAME,   // 用户名
        UNKNOWN     // 未知
    }
    
    /**
     * 验证账号是否有效
     * @param account 账号
     * @return 是否有效
     */
    @JvmStatic
    fun isValidAccount(account: String): Boolean {
        val type = classifyAccount(account)
        return type != AccountType.UNKNOWN
    }
    
    /**
     * 分类账号类型
     * @param account 账号
     * @return 账号类型
     */
    @JvmStatic
    fun classifyAccount(account: String): AccountType {
        // Order decides overlaps: "13912345678" also fits the username rule of 3 to 20 letters,
        // digits or underscores, but it returns PHONE because isPhone runs first.
        return when {
            isPhone(account) -> AccountType.PHONE
            isEmail(account) -> AccountType.EMAIL
            isUsername(account) -> AccountType.USERNAME
            else -> AccountType.UNKNOWN
        }
    }
    
    /**
     * 判断是否是邮箱
     */
    @JvmStatic
    fun isEmail(email: String): Boolean {
        if (email.isBlank()) return false
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
    
    /**
     * 判断是否是手机号
     */
    @JvmStatic
    fun isPhone(phone: String): Boolean {
        if (phone.isBlank()) return false
        // 中国大陆手机号：11位，1开头，第二位为3-9
        val phonePattern = "^1[3-9]\\d{9}$"
        // The pattern must match the whole string: "13912345678" passes, while "12912345678" fails
        // on the second digit.
        return Pattern.matches(phonePattern, phone)
    }
    
    /**
     * 判断是否是用户名
     * 用户名规则：3-20位，字母、数字、下划线
     */
    @JvmStatic
    fun isUsername(username: String): Boolean {
        if (username.isBlank()) return false
        // Length is checked first, so "ab" fails without running the pattern.
        if (username.length < 3 || username.length > 20) return false
        // 用户名只能包含字母、数字、下划线
        val usernamePattern = "^[a-zA-Z0-9_]+$"
        return Pattern.matches(usernamePattern, username)
    }
    
    /**
     * 获取账号类型的友好提示
     */
    @JvmStatic
    fun getTypeLabel(accountType: AccountType): String {
        return when (accountType) {
            AccountType.PHONE -> "手机号"
            AccountType.EMAIL -> "邮箱"
            AccountType.USERNAME -> "用户名"
            AccountType.UNKNOWN -> "未知"
        }
    }
    
    /**
     * 获取登录提示文字
     */
    @JvmStatic
    fun getInputHint(): String {
        return "请输入手机号或邮箱"
    }
    
    /**
     * 标准化账号格式（去除空格等）
     */
    @JvmStatic
    fun normalizeAccount(account: String): String {
        // Only leading and trailing whitespace is removed; inner spaces stay and go on to the
        // classification rules.
        return account.trim()
    }
}
