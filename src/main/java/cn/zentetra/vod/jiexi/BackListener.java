package cn.zentetra.vod.jiexi;

import java.util.Map;

/** Result of a WebView parse run by {@link JieXiUtils2}. */
public interface BackListener {
    void onSuccess(String parsedUrl, int curParseIndex, Map<String, String> headers);

    void onError();

    void onProgressUpdate(String message);
}
