package cn.zentetra.av.play;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the player controller needs from the video view beyond the library's playback control:
 * danmaku display and sending, danmaku touch, speed, and resolution (HD) switching.
 */
public interface VideoViewImpt {

    /**
     * Told when a shown danmaku is touched. danmuId is -1 for a danmaku without a server id.
     */
    interface DanmakuTouchListener {
        void onDanmakuTouched(String text, float x, float y, long danmuId, boolean isLiked, boolean isMine);
    }

    void addDanmaku(String word, boolean islive);

    void addDanmaku(String word, boolean islive, String size, String position, String colour);

    void addDanmakuAtTime(String word, boolean islive, String size, String position, String colour, long danmuTimeMs);

    void addDanmakuAtTimeWithLike(String word, boolean islive, String size, String position, String colour, long danmuTimeMs, boolean isLiked);

    void addDanmakuAtTimeWithMeta(String word, boolean islive, String size, String position, String colour, long danmuTimeMs, boolean isLiked, long danmuId, boolean isMine);

    void pauseDanmaku();

    void resumeDanmaku();

    void showDanmaku();

    void hideDanmaku();

    void setDanmakuSpeed(int percent);

    void setDanmakuSize(String size);

    void setDanmakuArea(String area);

    void setDanmakuOpacity(int opacity);

    void setDanmakuSizeScale(String scale);

    boolean checkDanmakuTouch(float x, float y);

    boolean checkDanmakuTouchByRaw(float rawX, float rawY);

    void setDanmakuTouchListener(DanmakuTouchListener listener);

    void removeDanmakuById(long danmuId);

    void updateDanmakuLikeState(long danmuId, boolean liked);

    void setVideoSpeed(float speed);

    void switchHd(String hd);

    String getCurrentHd();

    LinkedHashMap<String, String> getHdData();

    String getCurrentPlayUrl();

    Map<String, String> getCurrentPlayHeaders();
}
