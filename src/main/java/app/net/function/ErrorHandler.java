/*
 * Maps any failure in a Retrofit and RxJava request chain to a single ApiException. apply passes
 * the mapped error downstream, and ApiCallback.onError calls toApiException directly.
 * toApiException tests the failure against types in a fixed order. HTTP errors go through
 * fromHttp, which parses the error body with readErrorBody, reads fields with firstString and
 * falls back to describeStatus for the text shown.
 */
package app.net.function;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import exception.ApiException;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * For {@code onErrorResumeNext}: turns any failure of a request chain into an
 * {@link ApiException}, so callbacks see one error type with a code and a message.
 */
public class ErrorHandler<T> implements Function<Throwable, ObservableSource<T>> {

    @Override
    public ObservableSource<T> apply(Throwable throwable) {
        // Returning an error Observable keeps the stream failing, with the mapped exception in
        // place of the original one.
        return Observable.error(toApiException(throwable));
    }

    /**
     * Maps a failure to an ApiException: an ApiException passes through; an HTTP error takes its
     * status and, when the error body is a {code, msg} envelope, the server's code and text;
     * network, timeout, TLS and parse failures get their own codes and a description.
     */
    public static ApiException toApiException(Throwable throwable) {
        if (throwable == null) {
            return new ApiException(ApiException.CODE_UNKNOWN, "未知错误");
        }
        // An ApiException raised earlier in the chain is kept as it is, so its code is not
        // overwritten.
        if (throwable instanceof ApiException) {
            return (ApiException) throwable;
        }
        if (throwable instanceof HttpException) {
            return fromHttp((HttpException) throwable);
        }
        // The order of checks matters: these network, TLS and interrupt types are all IOException
        // subclasses, so each has to be tested before the IOException catch-all further down.
        if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
            return new ApiException(ApiException.CODE_TIMEOUT, null, null, "网络连接超时，请稍后重试", throwable);
        }
        if (throwable instanceof UnknownHostException || throwable instanceof ConnectException
                || throwable instanceof NoRouteToHostException) {
            return new ApiException(ApiException.CODE_NETWORK, null, null, "网络连接失败，请检查网络", throwable);
        }
        if (throwable instanceof SSLException) {
            return new ApiException(ApiException.CODE_SSL, null, null, "安全连接失败", throwable);
        }
        // && binds tighter than ||, so the "Expected" test applies only to IllegalStateException.
        // A JSON reader's "Expected BEGIN_OBJECT but was STRING" becomes a parse error, and any
        // other IllegalStateException falls through to unknown. String.valueOf turns a null
        // message into "null" instead of throwing.
        if (throwable instanceof JsonParseException || throwable instanceof JSONException
                || throwable instanceof ParseException || throwable instanceof IllegalStateException
                && String.valueOf(throwable.getMessage()).startsWith("Expected")) {
            return new ApiException(ApiException.CODE_PARSE, null, null, "数据解析错误", throwable);
        }
        // Other interrupted I/O counts as a timeout, and it is tested before its superclass
        // IOException.
        if (throwable instanceof InterruptedIOException) {
            return new ApiException(ApiException.CODE_TIMEOUT, null, null, "网络连接超时，请稍后重试", throwable);
        }
        if (throwable instanceof IOException) {
            return new ApiException(ApiException.CODE_NETWORK, null, null, "网络连接失败，请检查网络", throwable);
        }
        // Anything else keeps its own message, or the unknown-error text when the message is
        // empty.
        String message = throwable.getMessage();
        return new ApiException(ApiException.CODE_UNKNOWN, null, null,
                TextUtils.isEmpty(message) ? "未知错误" : message, throwable);
    }

    private static ApiException fromHttp(HttpException e) {
        int status = e.code();
        String httpCode = String.valueOf(status);
        String serverMessage = null;
        String errorType = null;
        // The code starts as the bare status, for example "404", when the body has no usable
        // business code.
        String code = httpCode;

        JsonObject body = readErrorBody(e);
        if (body != null) {
            serverMessage = firstString(body, "msg", "message", "error_msg", "errorMsg");
            String businessCode = firstString(body, "code");
            errorType = firstString(body, "error_type", "errorType");
            // A business code of "0" counts as none. For example, status 401 with body
            // {"code":10010} gives code "10010:401" and errorType "10010", unless error_type is
            // present. A body code equal to the status leaves the code as "401".
            if (!TextUtils.isEmpty(businessCode) && !"0".equals(businessCode)) {
                if (errorType == null) errorType = businessCode;
                if (!businessCode.equals(httpCode)) code = businessCode + ":" + httpCode;
            }
        }
        // The server's text is shown when it has one; otherwise the text comes from the status.
        String display = !TextUtils.isEmpty(serverMessage) ? serverMessage : describeStatus(status);
        return new ApiException(code, errorType, serverMessage, display, e);
    }

    private static JsonObject readErrorBody(HttpException e) {
        try {
            if (e.response() == null) return null;
            ResponseBody errorBody = e.response().errorBody();
            if (errorBody == null) return null;
            // Reading consumes the error body, so it can be read only once. An I/O or JSON failure
            // here is caught below and gives null.
            String text = errorBody.string();
            if (TextUtils.isEmpty(text)) return null;
            JsonElement element = JsonParser.parseString(text);
            // A body that is a JSON array or a primitive gives null, the same as no body.
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception ignored) {
            // A body that is not JSON leaves only the HTTP status to go by.
            return null;
        }
    }

    private static String firstString(JsonObject object, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value == null || value.isJsonNull()) continue;
            if (value.isJsonPrimitive()) {
                // Numbers go through longValue, so 10010 reads as "10010" rather than "10010.0",
                // and a fraction is dropped. An empty string, an object or an array moves on to
                // the next key.
                String text = value.getAsJsonPrimitive().isNumber()
                        ? String.valueOf(value.getAsNumber().longValue())
                        : value.getAsString();
                if (!TextUtils.isEmpty(text)) return text;
            }
        }
        return null;
    }

    private static String describeStatus(int status) {
        // Each listed status has its own text. Any other status of 500 or above gets the
        // server-error text, and the rest get a generic failure with the number, for example 409
        // gives "网络请求失败(409)".
        switch (status) {
            case 400: return "请求参数错误";
            case 401: return "登录已失效，请重新登录";
            case 403: return "没有访问权限";
            case 404: return "请求的资源不存在";
            case 408: return "请求超时，请稍后重试";
            case 422: return "提交的内容未通过校验";
            case 429: return "请求过于频繁，请稍后再试";
            default:
                if (status >= 500) return "服务器错误，请稍后重试";
                return "网络请求失败(" + status + ")";
        }
    }
}
