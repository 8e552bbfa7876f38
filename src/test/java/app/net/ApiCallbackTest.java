/*
 * Drives ResultMapper and ErrorHandler over hand-built Observables and records what reaches an
 * ApiCallback, with no network involved. Envelopes come from envelope() and failures from
 * Observable.error. run() chains them in the order the class comment names, so each test reads
 * only the recorder's data or error.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ConnectException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.net.callback.ApiCallback;
import app.net.function.ErrorHandler;
import app.net.function.ResultMapper;
import cn.zentetra.vod.bean.BaseResult;
import exception.ApiException;
import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/** The chain RequestSubscriber puts every request through: map(ResultMapper), then ErrorHandler. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {

    /**
     * Keeps the last value passed to onSuccess or onError so the assertions can read it.
     */
    static class Recorder extends ApiCallback<String> {
        String data;
        ApiException error;

        @Override
        public void onSuccess(String data) {
            this.data = data;
        }

        @Override
        public void onError(ApiException e) {
            error = e;
        }
    }

    private static Recorder run(Observable<BaseResult<String>> source) {
        Recorder recorder = new Recorder();
        // Mapping comes first so that a bad envelope becomes an error. onErrorResumeNext then
        // hands that error to ErrorHandler, so both envelope codes and transport failures reach
        // onError as ApiException.
        source.map(new ResultMapper<String>()).onErrorResumeNext(new ErrorHandler<String>()).subscribe(recorder);
        return recorder;
    }

    private static BaseResult<String> envelope(int code, String msg, String data) {
        BaseResult<String> result = new BaseResult<>();
        result.setCode(code);
        result.setMsg(msg);
        result.setData(data);
        return result;
    }

    @Test
    public void successCodesGiveTheData() {
        assertEquals("a", run(Observable.just(envelope(200, "ok", "a"))).data);
        // Both 200 and 0 count as success, and a null message does not matter.
        assertEquals("b", run(Observable.just(envelope(0, null, "b"))).data);
    }

    @Test
    public void otherCodesBecomeApiExceptionsWithTheServerText() {
        Recorder recorder = run(Observable.just(envelope(404, "影片不存在", null)));
        assertNull(recorder.data);
        assertEquals("404", recorder.error.getCode());
        assertEquals("影片不存在", recorder.error.getErrorMessage());
    }

    @Test
    public void typedCallbackWithoutDataGetsAnError() {
        Recorder recorder = run(Observable.just(envelope(200, "ok", null)));
        // Code 200 with null data still fails, with CODE_PARSE, for a String-typed callback.
        assertEquals(ApiException.CODE_PARSE, recorder.error.getCode());
    }

    @Test
    public void httpAndNetworkFailuresAreMapped() {
        ResponseBody body = ResponseBody.create("{\"code\":7,\"msg\":\"token无效\"}", MediaType.get("application/json"));
        Recorder http = run(Observable.error(new HttpException(Response.error(401, body))));
        // The expected code joins the body's code and the HTTP status, so body code 7 with status
        // 401 gives "7:401"; the body's msg becomes the message.
        assertEquals("7:401", http.error.getCode());
        assertEquals("token无效", http.error.getErrorMessage());

        Recorder offline = run(Observable.error(new ConnectException("refused")));
        // A ConnectException, as when the connection is refused, maps to CODE_NETWORK.
        assertEquals(ApiException.CODE_NETWORK, offline.error.getCode());
    }
}
