package cn.zentetra.av.play;

/**
 * 状态变化监听
 */
public interface OnStateChangeListener {
    /**
     * 播放器状态
     *
     * @param playerState 播放器状态
     */
    void onPlayerStateChanged(int playerState);

    /**
     * 播放状态
     *
     * @param playState 播放状态
     */
    void onPlayStateChanged(int playState);
}
