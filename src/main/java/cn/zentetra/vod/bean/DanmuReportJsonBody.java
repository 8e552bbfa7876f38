/*
 * A body with public reportType and content fields; the SerializedName keys match the field names,
 * so Gson writes them unchanged.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

public class DanmuReportJsonBody {
    @SerializedName("reportType") public String reportType;
    @SerializedName("content") public String content;
    public DanmuReportJsonBody(String reportType, String content) {
        this.reportType = reportType; this.content = content;
    }
}
