/*
 * Gson model of an account deletion request's state; each @SerializedName maps a snake_case JSON
 * key onto a camelCase property.
 */
package cn.zentetra.vod.bean

import com.google.gson.annotations.SerializedName

/**
 * When built without arguments, status is -1 and every time and remarks field is null.
 */
data class AccountDeletionStatusBean(
    @SerializedName("status") val status: Int = -1,
    @SerializedName("apply_time") val applyTime: Long? = null,
    @SerializedName("due_time") val dueTime: Long? = null,
    @SerializedName("process_time") val processTime: Long? = null,
    @SerializedName("cancel_time") val cancelTime: Long? = null,
    @SerializedName("remarks") val remarks: String? = null,
)
