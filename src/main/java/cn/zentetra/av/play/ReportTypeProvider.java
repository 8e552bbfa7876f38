package cn.zentetra.av.play;

import java.util.Map;

/**
 * 举报弹窗的二级选项提供器。
 */
public interface ReportTypeProvider {

    /**
     * @return code→name 的 Map
     */
    Map<String, String> provideReportTypes();
}
