/*
 * Implements the player's SkipBackend over HTTP using OkHttp and Gson. Each public method builds
 * vodId/episode/source parameters with query and calls send with an endpoint path and a small
 * reader. The reader turns the answer's data element into the value its callback expects. send
 * runs the request asynchronously on one lazily built, shared OkHttpClient, and both success and
 * error arrive on OkHttp's callback thread.
 */
package app.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import app.session.ServiceLocator;
import cn.zentetra.av.play.SkipBackend;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 共享跳过规则：播放器的 SkipBackend，走用户中心的跳过规则接口（ApiEndpoints.SKIP_RULE_*）。
 * The backend keeps one intro and one outro length per movie; the answers are given in the keys
 * MoreSettingsDialog reads (has_rule/rule_type, intro_start..outro_end, has_pending/id).
 */
public class SkipRuleBackend implements SkipBackend {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();

    /** Built on first use, once the app knows its base URL and the signed-in account. */
    private OkHttpClient client;

    @Override
    public void hasRule(int vodId, String episode, String source, Integer durationSec, Callback<Map<String, Object>> cb) {
        // durationSec is not sent here; rule_type is taken from the nested rule only when has is
        // true, and is otherwise "none".
        send(ApiEndpoints.SKIP_RULE_HAS, query(vodId, episode, source), false, data -> {
            JsonObject o = data.getAsJsonObject();
            boolean has = o.get("has").getAsBoolean();
            Map<String, Object> out = new HashMap<>();
            out.put("has_rule", has);
            out.put("rule_type", has ? ruleType(o.getAsJsonObject("rule")) : "none");
            return out;
        }, cb);
    }

    @Override
    public void getRule(int vodId, String episode, String source, Integer durationSec, Callback<Map<String, Object>> cb) {
        send(ApiEndpoints.SKIP_RULE, query(vodId, episode, source), false, data -> {
            JsonObject o = data.getAsJsonObject();
            // A missing introSeconds or outroSeconds throws inside this reader, and send reports
            // that as a parse failure.
            int intro = o.get("introSeconds").getAsInt();
            int outro = o.get("outroSeconds").getAsInt();
            Map<String, Object> out = new HashMap<>();
            out.put("rule_type", ruleType(o));
            out.put("intro_start", 0);
            out.put("intro_end", intro);
            // As the dialog uploads it: from the end when the duration is known, else tail..tail+1.
            boolean known = durationSec != null && durationSec > 0;
            // For example, an outro of 90 with a duration of 1500 gives 1410..1500, and without a
            // duration gives 90..91. With a duration of 60 the start is clamped to 0, giving
            // 0..60. An outro of 0 or less gives 0..0.
            out.put("outro_start", outro <= 0 ? 0 : known ? Math.max(0, durationSec - outro) : outro);
            out.put("outro_end", outro <= 0 ? 0 : known ? durationSec : outro + 1);
            return out;
        }, cb);
    }

    @Override
    public void getPendingSubmission(int vodId, String episode, String source, Callback<Map<String, Object>> cb) {
        send(ApiEndpoints.SKIP_RULE_PENDING, query(vodId, episode, source), false, data -> {
            Map<String, Object> out = new HashMap<>();
            // has_pending starts false; only the first list entry whose vodId equals the requested
            // one sets it, together with that entry's id.
            out.put("has_pending", false);
            for (JsonElement e : data.getAsJsonObject().getAsJsonArray("list")) {
                JsonObject rule = e.getAsJsonObject();
                if (rule.get("vodId").getAsInt() == vodId) {
                    out.put("has_pending", true);
                    out.put("id", rule.get("id").getAsInt());
                    break;
                }
            }
            return out;
        }, cb);
    }

    @Override
    public void uploadShared(int vodId, String episode, String source, int introStart, int introEnd,
                             int outroStart, int outroEnd, Integer durationSec, Callback<Integer> cb) {
        Map<String, Object> body = query(vodId, episode, source);
        // For example, an intro of 5..95 gives introSeconds 90, and an end before its start gives
        // 0.
        body.put("introSeconds", Math.max(0, introEnd - introStart));
        // The outro goes back as a length: end - start with a known duration, else its start (the tail).
        body.put("outroSeconds", durationSec != null && durationSec > 0 ? Math.max(0, outroEnd - outroStart) : outroStart);
        // This POST sends the three query fields plus both lengths as one JSON object; the reader
        // hands back data.id as the new submission's id.
        send(ApiEndpoints.SKIP_RULE_SUBMIT, body, true, data -> data.getAsJsonObject().get("id").getAsInt(), cb);
    }

    @Override
    public void cancelPending(int pendingId, Callback<Void> cb) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", pendingId);
        // The reader returns null, so success carries no value.
        send(ApiEndpoints.SKIP_RULE_CANCEL, body, true, data -> null, cb);
    }

    /** An approved rule is the shared one; the caller's own unreviewed one keeps its status. */
    private static String ruleType(JsonObject rule) {
        // Any status other than "approved" passes through unchanged, and a rule without a status
        // field gives "none".
        String status = rule.has("status") ? rule.get("status").getAsString() : "none";
        return "approved".equals(status) ? "shared" : status;
    }

    private static Map<String, Object> query(int vodId, String episode, String source) {
        // The LinkedHashMap keeps vodId, episode and source in that order. In a GET, a null
        // episode or source becomes the text "null", while Gson drops null values from a POST body
        // by default.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("vodId", vodId);
        params.put("episode", episode);
        params.put("source", source);
        return params;
    }

    /**
     * The method is synchronized so that concurrent first calls build only one client; the client
     * is built only when the first request is made.
     */
    private synchronized OkHttpClient client() {
        if (client == null) client = ServiceLocator.INSTANCE.buildOkHttpClient();
        return client;
    }

    /** Calls the path (GET with the params as query, POST as a JSON body) and reads the data of a successful answer. */
    private <T> void send(String path, Map<String, Object> params, boolean post,
                          Function<JsonElement, T> read, Callback<T> cb) {
        // HttpUrl.get throws on an unparsable resolved URL, on the caller's thread and before any
        // request is queued.
        HttpUrl.Builder url = HttpUrl.get(ApiConfig.resolveUrl(path)).newBuilder();
        Request.Builder request = new Request.Builder();
        // A POST carries only the JSON body and no query parameters; a GET carries only query
        // parameters.
        if (post) {
            request.post(RequestBody.create(GSON.toJson(params), JSON));
        } else {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                url.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        client().newCall(request.url(url.build()).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as no connection or a timeout are reported with code -1
                // and a fixed message.
                cb.onError(-1, "网络异常");
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result;
                // The try-with-resources block closes the body on every path. A missing body,
                // non-JSON text or a throwing reader all land in the catch, which reports the HTTP
                // status code.
                try (ResponseBody body = response.body()) {
                    JsonObject answer = JsonParser.parseString(body.string()).getAsJsonObject();
                    int code = answer.get("code").getAsInt();
                    // Codes 200, 1 and 0 count as success. Any other code is passed to onError
                    // with the server's msg, or null, and the reader is not run.
                    if (code != 200 && code != 1 && code != 0) {
                        cb.onError(code, answer.has("msg") ? answer.get("msg").getAsString() : null);
                        return;
                    }
                    result = read.apply(answer.get("data"));
                } catch (Exception e) {
                    cb.onError(response.code(), "数据解析失败");
                    return;
                }
                // onSuccess is called outside the try, so an exception thrown by the callback
                // itself is not reported as a parse failure.
                cb.onSuccess(result);
            }
        });
    }
}
