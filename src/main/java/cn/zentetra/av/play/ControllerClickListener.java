/*
 * Player-controller callback where only onClick must be implemented; every gesture, danmaku, seek
 * and error-screen event has an empty default, so implementers override only what they handle.
 */
package cn.zentetra.av.play;

import android.view.View;

public interface ControllerClickListener {
    void onClick(View view);


    default void onSingleTapUp() {}


    default void onLongPress() {}


    default void onLongPressRewind() {}


    default void onDanmakuLikeToggle(long danmuId, boolean isLiked) {
    }


    default void onDanmakuDeleteRequested(long danmuId) {}


    default void onDanmakuCopyRequested(String text) {}


    default void onSeekByUser(long timelineMs) {}


    default void onPlaybackErrorRetryClick() {}


    default void onPlaybackErrorFeedbackClick() {}
}
