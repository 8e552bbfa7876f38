package cn.zentetra.vod.bean;

import eb.c_2;

public class DanmuReportJsonBody {
    @c_2("reportType") public String reportType;
    @c_2("content") public String content;
    /**
     * Both arguments are Strings, so passing them in swapped order still compiles.
     */
    public DanmuReportJsonBody(String reportType, String content) {
        this.reportType = reportType; this.content = content;
    }
}
