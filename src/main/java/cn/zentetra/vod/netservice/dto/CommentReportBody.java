package cn.zentetra.vod.netservice.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a comment report: a report type code (from content/report/types) and the reason.
 */
public class CommentReportBody {

    @SerializedName("reportType")
    public final String reportType;
    @SerializedName("reason")
    public final String reason;

    public CommentReportBody(String reportType, String reason) {
        this.reportType = reportType;
        this.reason = reason;
    }
}
