/*
 * Wraps a list of UgcDanmakuDto that is read from or written to the JSON key list.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DanmuListGoWrapper {
    @SerializedName("list") private List<UgcDanmakuDto> list;
    public List<UgcDanmakuDto> getList() { return list; }
    public void setList(List<UgcDanmakuDto> list) { this.list = list; }
}
