/*
 * Holds bind status parsed by Gson from either snake_case or camelCase keys. For phone, email and
 * masked values, the snake_case field wins whenever it is non-empty. Otherwise the camelCase or
 * "mobile" field is used.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

data class BindStatusBean(
    @SerializedName("phone_binded") private val legacyPhoneBinded: Boolean = false,
    @SerializedName("email_binded") private val legacyEmailBinded: Boolean = false,
    @SerializedName("phone") private val legacyPhone: String = "",
    @SerializedName("mobile") private val mobile: String = "",
    @SerializedName("email") private val legacyEmail: String = "",
    @SerializedName("phone_masked") private val legacyPhoneMasked: String = "",
    @SerializedName("email_masked") private val legacyEmailMasked: String = "",
    @SerializedName("mobileMasked") private val mobileMasked: String = "",
    @SerializedName("emailMasked") private val emailMasked: String = "",
) {
    /**
     * This is true if any bind signal exists. For example, only mobileMasked "138****0000" makes
     * maskedPhone non-empty, so the phone counts as bound.
     */
    val isPhoneBound get() = legacyPhoneBinded || phone.isNotEmpty() || maskedPhone.isNotEmpty()
    /**
     * Raw email comes only from the "email" key, with no camelCase fallback.
     */
    val isEmailBound get() = legacyEmailBinded || legacyEmailValue.isNotEmpty() || maskedEmail.isNotEmpty()

    val phone get() = legacyPhone.ifEmpty { mobile }
    val legacyEmailValue get() = legacyEmail
    val maskedPhone get() = legacyPhoneMasked.ifEmpty { mobileMasked }
    val maskedEmail get() = legacyEmailMasked.ifEmpty { emailMasked }
}
