package app.net.function;

import android.text.TextUtils;

import cn.zentetra.vod.bean.BaseResult;
import exception.ApiException;
import io.reactivex.functions.Function;

/**
 * For {@code map}: unwraps a {@link BaseResult} envelope. A success code (as
 * {@link BaseResult#isSuccess()} decides: 200, 1 or 0) yields the data; any other code fails the
 * chain with an {@link ApiException} carrying the code and the server's message.
 *
 * <p>Success does not imply data: RxJava cannot carry null, so a success without data yields
 * {@link #EMPTY_DATA}, which callbacks typed {@code Any}/{@code Object} accept as is.
 */
public class ResultMapper<T> implements Function<BaseResult<T>, T> {

    /** Stands for the data of a successful envelope that had none. */
    public static final Object EMPTY_DATA = new Object() {
        @Override
        public String toString() {
            return "";
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public T apply(BaseResult<T> result) throws Exception {
        if (result == null) {
            throw new ApiException(ApiException.CODE_PARSE, "数据解析错误");
        }
        if (!result.isSuccess()) {
            String code = String.valueOf(result.getCode());
            String serverMessage = TextUtils.isEmpty(result.getMsg()) ? null : result.getMsg();
            String display = serverMessage != null ? serverMessage : "请求失败(" + code + ")";
            throw new ApiException(code, code, serverMessage, display, null);
        }
        T data = result.getData();
        return data != null ? data : (T) EMPTY_DATA;
    }
}
