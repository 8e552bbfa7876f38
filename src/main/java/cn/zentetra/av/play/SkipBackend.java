/*
 * Declares asynchronous calls to a shared skip-rule service keyed by site id, video id and episode
 * number. The calls check for and fetch shared head and tail rules, read the user's pending
 * submission, upload a head/tail rule for an episode range, and cancel a pending submission by id.
 * Each result arrives through Callback: either onSuccess with a body, or onError with an HTTP code
 * and message.
 */
package cn.zentetra.av.play;

import java.util.Map;

public interface SkipBackend {

    interface Callback<T> {
        void onSuccess(T body);
        void onError(int httpCode, String message);
    }

    /**
     * 查询某一集是否有可参考的共享规则
     */
    void hasRule(int siteId, String vodId, String episodeNumber,
                 Integer episodesCount, Callback<Map<String, Object>> cb);

    /**
     * 拉取共享适用的规则
     */
    void getRule(int siteId, String vodId, String episodeNumber,
                 Integer episodesCount, Callback<Map<String, Object>> cb);

    /**
     * 拉取个人待处理的提交
     */
    void getPendingSubmission(int siteId, String vodId, String episodeNumber,
                 Callback<Map<String, Object>> cb);

    /**
     * 上传共享
     */
    void uploadShared(int siteId, String vodId, String episodeNumber,
                      int headSeconds, int tailSeconds, int applyFrom, int applyTo,
                      Integer episodesCount, Callback<Integer> cb);

    /**
     * 通知作废
     */
    void cancelPending(int pendingId, Callback<Void> cb);

}
