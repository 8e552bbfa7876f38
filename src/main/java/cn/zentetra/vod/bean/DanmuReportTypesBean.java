/*
 * Holds a String-to-String map of report types that is null until set; toString prints the map in
 * its own form.
 */
package cn.zentetra.vod.bean;

import java.util.Map;

public class DanmuReportTypesBean {
    private Map<String, String> reportTypes;

    public Map<String, String> getReportTypes() { return reportTypes; }

    public void setReportTypes(Map<String, String> reportTypes) { this.reportTypes = reportTypes; }

    @Override
    public String toString() {
        return "DanmuReportTypesBean{" +
                "reportTypes=" + reportTypes +
                '}';
    }
}
