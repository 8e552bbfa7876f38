package cn.zentetra.vod.bean;

import json.JsonKey;

import java.util.List;

/**
 * Response envelope. getList hands out the stored list itself, neither copied nor guarded against
 * null.
 */
public class ExternalDanmakuResponseDto {
    @JsonKey("enabled")
    private boolean enabled;

    @JsonKey("eligible")
    private boolean eligible;

    @JsonKey("providerCode")
    private String providerCode;

    @JsonKey("list")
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
