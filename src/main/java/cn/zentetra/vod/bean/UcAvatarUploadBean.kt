package cn.zentetra.vod.bean

import json.JsonField

/**
 * avatarUrl defaults to null, so callers must check it before use.
 */
data class UcAvatarUploadBean(
    @JsonField("avatarUrl") val avatarUrl: String? = null,
)
