/*
 * Carries the wrapper around a danmaku fetch: enabled and eligible flags, a provider code and the
 * list of ExternalDanmakuDto entries, each bound by Gson to the JSON key named in its annotation.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExternalDanmakuResponseDto {
    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("eligible")
    private boolean eligible;

    @SerializedName("providerCode")
    private String providerCode;

    @SerializedName("list")
    private List<ExternalDanmakuDto> list;

    public List<ExternalDanmakuDto> getList() {
        return list;
    }

    public String getProviderCode() {
        return providerCode;
    }

    public boolean isEligible() {
        return eligible;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
