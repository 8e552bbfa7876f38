package cn.zentetra.av.play;

/**
 * 举报提交接口。
 */
public interface ReportSubmitter {

    /**
     * @param videoId    当前视频 ID
     * @param typeCode   用户选择的类型 code
     * @param typeName   类型名称
     */
    void submitReport(long videoId, String typeCode, String typeName);
}
