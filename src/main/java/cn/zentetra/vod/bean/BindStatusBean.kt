package cn.zentetra.vod.bean

import eb.c_2

data class BindStatusBean(
    @c_2("phone_binded") private val legacyPhoneBinded: Boolean = false,
    @c_2("email_binded") private val legacyEmailBinded: Boolean = false,
    @c_2("phone") private val legacyPhone: String = "",
    @c_2("mobile") private val mobile: String = "",
    @c_2("email") private val legacyEmail: String = "",
    @c_2("phone_masked") private val legacyPhoneMasked: String = "",
    @c_2("email_masked") private val legacyEmailMasked: String = "",
    @c_2("mobileMasked") private val mobileMasked: String = "",
    @c_2("emailMasked") private val emailMasked: String = "",
) {
    /**
     * Bound if the flag is set or any raw or masked value is present. The legacy keys win over
     * mobile/mobileMasked when both are non-empty.
     */
    val isPhoneBound get() = legacyPhoneBinded || phone.isNotEmpty() || maskedPhone.isNotEmpty()
    /**
     * Email has a single raw key, so only legacyEmail counts as the raw value.
     */
    val isEmailBound get() = legacyEmailBinded || legacyEmailValue.isNotEmpty() || maskedEmail.isNotEmpty()

    val phone get() = legacyPhone.ifEmpty { mobile }
    val legacyEmailValue get() = legacyEmail
    val maskedPhone get() = legacyPhoneMasked.ifEmpty { mobileMasked }
    val maskedEmail get() = legacyEmailMasked.ifEmpty { emailMasked }
}
