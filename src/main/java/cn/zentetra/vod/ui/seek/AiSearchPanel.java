/*
 * Produces an AI answer next to a search. It first loads the server's capability flags, then
 * creates an assist task and polls it on a main-thread timer until the task completes, fails or
 * runs out of attempts. Each outcome reaches the listener as loading, answer or error content, or
 * as null to hide the panel. currentGenerationId is a session token: only reset changes it, and
 * async callbacks compare their captured id with it to drop or hide stale work. Callers must call
 * reset with a generation id before requestSearch with that same id, and release at the end.
 */
package cn.zentetra.vod.ui.seek;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.session.RetrofitManager;

import cn.zentetra.vod.bean.AiCapabilities;
import cn.zentetra.vod.bean.AiSearchResultBean;
import cn.zentetra.vod.bean.AiTaskBean;
import cn.zentetra.vod.bean.BaseResult;

import com.google.gson.Gson;

import cn.zentetra.vod.ui.seek.AiSearchAdapter.AiAnswerContent;

import api.VodApi;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * AI辅助搜索面板
 * 职责：能力判断 → 创建异步任务 → 轮询结果 → 回调展示层
 */
public final class AiSearchPanel {
    
    private static final String TAG = "AiSearchPanel";
    /**
     * Polls are counted from 0. A task that is still queued or running at count 70 becomes a
     * timeout error. The worst case waits 500 + 3×800 + 66×1200 = 82,100 ms in delays alone, plus
     * request time.
     */
    private static final int POLL_MAX_COUNT = 70;
    private static final int POLL_EARLY_MS = 500;
    private static final int POLL_MID_MS = 800;
    private static final int POLL_LATE_MS = 1200;
    /**
     * The first wait (count 0) uses the early interval, counts 1 to 3 the middle one and later
     * counts the late one.
     */
    private static final int POLL_EARLY_ATTEMPTS = 0;
    private static final int POLL_MID_ATTEMPTS = 3;
    
    /**
     * AI搜索结果回调
     */
    public interface Listener {
        /**
         * AI内容状态变化
         * @param content null=隐藏, 非null=展示（可能是loading/error/answer）
         */
        void onContentChanged(AiAnswerContent content);
    }
    
    public final VodApi api;
    public final CompositeDisposable disposables;
    public final Handler handler;
    public final Listener listener;
    /**
     * Session token checked by the async callbacks; only reset assigns it.
     */
    public String currentGenerationId = "";
    /**
     * Dedupe key of the last started search. It is also the tag on answers and the id sent with
     * click feedback; a "session:" prefix marks searches that had no server search id.
     */
    public String lastSearchId = "";
    /**
     * Boxed so handleTask can treat it as optional. It starts as true and is overwritten only by a
     * non-null server value.
     */
    public Boolean allowCollapse = true;
    public boolean chatEnabled = true;
    
    public AiSearchPanel(Listener listener) {
        this.api = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        this.disposables = new CompositeDisposable();
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }
    
    /**
     * 检测能力，若支持则创建任务并开始轮询
     */
    public void requestSearch(String generationId, String searchId, String keyword) {
        // Ignored unless reset was last called with this same generation id.
        if (!currentGenerationId.equals(generationId)) {
            return;
        }
        if (keyword == null || keyword.trim().isEmpty()) {
            return;
        }
        // A blank search id falls back to a session key: null with generation "g7" gives
        // "session:g7". The same key twice in a row is ignored until reset clears it. The keyword
        // is only checked for blankness.
        String normalizedSearchId = searchId == null ? "" : searchId.trim();
        String searchKey = normalizedSearchId.isEmpty() ? "session:" + generationId : normalizedSearchId;
        if (searchKey.equals(lastSearchId)) {
            return;
        }
        // Recorded before any reply arrives, so a failed attempt still blocks an identical retry
        // until reset.
        lastSearchId = searchKey;
        
        // Replies are observed on the main thread, the same thread the handler uses, so every
        // listener call happens there.
        disposables.add(api.getAiCapabilities()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(caps -> onCapabilitiesLoaded(generationId, normalizedSearchId, caps), 
                    e -> onCapabilitiesError(e)));
    }
    
    public void release() {
        reset("");
        // reset hides the content and cancels polls first. dispose then makes the composite
        // dispose anything added later, so the panel cannot run new requests after release.
        disposables.dispose();
    }
    
    /** 上报点击，session 搜索不上报 */
    public void reportClick(int contentId) {
        // Feedback needs a positive content id and a real server search id, and always refers to
        // the latest search key.
        if (contentId <= 0 || lastSearchId.startsWith("session:")) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("searchId", lastSearchId);
        body.put("kind", "click");
        body.put("contentId", contentId);
        // Fire-and-forget on the io scheduler; the no-op error consumer keeps failures away from
        // RxJava's global error handler.
        disposables.add(api.postSearchFeedback(body)
            .subscribeOn(Schedulers.io())
            .subscribe(result -> ignoreResult(result), e -> ignoreError(e)));
    }
    
    /**
     * 能力检测完成
     */
    private void onCapabilitiesLoaded(String generationId, String searchId, BaseResult<AiCapabilities> result) throws Exception {
        // A stale generation, a failed reply or missing data all hide the panel. chat is always
        // overwritten, while allowCollapse keeps its old value when the server leaves it out.
        if (currentGenerationId.equals(generationId) && result.isSuccess() && result.getData() != null) {
            chatEnabled = result.getData().chat;
            if (result.getData().allowCollapse != null) {
                allowCollapse = result.getData().allowCollapse;
            }
            if (!result.getData().search) {
                listener.onContentChanged(null);
                return;
            }
            startSearch(generationId, searchId);
        } else {
            listener.onContentChanged(null);
        }
    }
    
    private void onCapabilitiesError(Throwable e) throws Exception {
        // Hides without a generation check, whichever session the failed request belonged to.
        listener.onContentChanged(null);
    }

    public static void ignoreResult(BaseResult<?> result) throws Exception {
        // no-op
    }

    public static void ignoreError(Throwable e) throws Exception {
        // no-op
    }
    
    /**
     * 创建搜索任务
     */
    public final void startSearch(String generationId, String searchId) {
        // Shows the loading state before the task request. There is no generation check here;
        // callers in this class reach it only after onCapabilitiesLoaded has checked.
        listener.onContentChanged(AiAnswerContent.createLoading());
        
        Map<String, String> body = new HashMap<>();
        // Exactly one of searchId or searchSessionId is sent, chosen by the same blank test as the
        // dedupe key.
        if (searchId != null && !searchId.trim().isEmpty()) {
            body.put("searchId", searchId);
        } else {
            body.put("searchSessionId", generationId);
        }
        
        disposables.add(api.searchAssist(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(taskResult -> onSearchStarted(generationId, taskResult),
                    e -> onSearchError(generationId, e)));
    }
    
    /**
     * 任务创建成功
     */
    private void onSearchStarted(String generationId, BaseResult<AiTaskBean> result) throws Exception {
        if (!currentGenerationId.equals(generationId)) {
            return;
        }
        if (result.isSuccess() && result.getData() != null) {
            // Handling starts at count 0, which picks the 500 ms first wait if the task is not
            // done yet.
            handleTask(generationId, result.getData(), 0);
        } else {
            listener.onContentChanged(null);
        }
    }
    
    /**
     * 任务创建失败
     */
    private void onSearchError(String generationId, Throwable e) throws Exception {
        if (currentGenerationId.equals(generationId)) {
            listener.onContentChanged(null);
        }
    }
    
    /**
     * 处理任务状态
     */
    public final void handleTask(String generationId, AiTaskBean task, int count) {
        // Entry point for both the created task and each poll result; the stale check here also
        // covers onTaskPolled.
        if (!currentGenerationId.equals(generationId)) {
            return;
        }
        if ("completed".equals(task.status)) {
            try {
                Gson gson = new Gson();
                String resultValue = task.result;
                // Gson returns null for a null or empty result string, which leads to the else
                // branch below.
                AiSearchResultBean content = gson.fromJson(resultValue, AiSearchResultBean.class);
                if (content != null) {
                    // Collapse flag priority: the answer's own value, then the capabilities value,
                    // then true.
                    Boolean effectiveAllowCollapse = content.allowCollapse != null
                            ? content.allowCollapse
                            : allowCollapse != null ? allowCollapse : true;
                    // The answer is tagged with the current search key and is visible only when
                    // chat is enabled.
                    AiAnswerContent collapsible = AiAnswerContent.createCollapsible(
                            content.answer,
                            content.recognizedTitle,
                            content.notInCatalog,
                            content.films,
                            effectiveAllowCollapse)
                            .setTag(lastSearchId)
                            .setVisible(chatEnabled);
                    listener.onContentChanged(collapsible);
                } else {
                    Log.w(TAG, "task.result 反序列化为空");
                    listener.onContentChanged(null);
                }
            } catch (Exception e) {
                Log.e(TAG, "解析AI搜索任务结果失败: " + e.getMessage(), e);
                listener.onContentChanged(null);
            }
            return;
        }
        if ("queued".equals(task.status) || "running".equals(task.status)) {
            // At count 70 a still-pending task becomes a timeout error instead of another poll.
            if (count >= POLL_MAX_COUNT) {
                listener.onContentChanged(AiAnswerContent.createError(errorMessageFor(task, count)));
                return;
            }
            // Count 0 waits 500 ms, count 2 waits 800 ms, count 4 and later wait 1200 ms.
            long interval = count == POLL_EARLY_ATTEMPTS ? POLL_EARLY_MS
                    : count <= POLL_MID_ATTEMPTS ? POLL_MID_MS : POLL_LATE_MS;
            // Delays run on the main-looper handler, so reset can cancel them with
            // removeCallbacksAndMessages.
            handler.postDelayed(() -> pollTask(generationId, task, count), interval);
            return;
        }
        // Any status other than completed, queued or running, including null, is shown as an
        // error.
        listener.onContentChanged(AiAnswerContent.createError(errorMessageFor(task, count)));
    }

    /**
     * 轮询任务状态
     */
    private void pollTask(String generationId, AiTaskBean task, int count) {
        // Checked again when the delayed poll fires, because the delay can span a reset.
        if (!currentGenerationId.equals(generationId)) {
            return;
        }
        disposables.add(api.getAiTask(task.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(result -> onTaskPolled(generationId, count, result),
                    e -> onTaskPollError(generationId, e)));
    }

    private void onTaskPolled(String generationId, int count, BaseResult<AiTaskBean> result) throws Exception {
        if (result.isSuccess() && result.getData() != null) {
            // Each successful poll raises the count by one; handleTask does the stale check.
            handleTask(generationId, result.getData(), count + 1);
        } else {
            if (currentGenerationId.equals(generationId)) {
                listener.onContentChanged(null);
            }
        }
    }

    private void onTaskPollError(String generationId, Throwable e) throws Exception {
        if (currentGenerationId.equals(generationId)) {
            listener.onContentChanged(null);
        }
    }
    
    /**
     * 重置状态
     */
    public void reset(String generationId) {
        // Changing the id makes every in-flight callback stale; clearing lastSearchId lets the
        // same search run again.
        currentGenerationId = generationId;
        lastSearchId = "";
        // clear, unlike dispose, cancels pending requests but keeps the composite usable for the
        // next search.
        disposables.clear();
        handler.removeCallbacksAndMessages(null);
        listener.onContentChanged(null);
    }

    public static String errorMessageFor(AiTaskBean task, int count) {
        // A timeout takes precedence over any error code; a null task or an unknown code gives the
        // generic message.
        if (count >= POLL_MAX_COUNT) {
            return "AI 生成超时，请稍后重试。";
        }
        String errorCode = task != null ? task.errorCode : null;
        if ("quota_exceeded".equals(errorCode)) {
            return "AI 服务配额不足，暂时无法生成回答，请稍后再试。";
        }
        if ("safety_blocked".equals(errorCode)) {
            return "提问内容包含敏感信息，暂时无法生成回答。";
        }
        if ("model_not_configured".equals(errorCode)) {
            return "AI 助手未开启或模型未就绪，请稍后再试。";
        }
        return "AI 暂时无法生成回答，请稍后重试。";
    }
}
