// Small stand-in for the Lebo cast SDK (com.hpplay.sdk.source), not the SDK's code: written from this
// app's calls. Play-state callbacks of the media being cast.
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.bean.CastBean;

public interface INewPlayerListener {

    void onStart(CastBean castBean);

    void onLoading(CastBean castBean);

    void onPause(CastBean castBean);

    void onCompletion(CastBean castBean, int windowIndex);

    void onSeekComplete(CastBean castBean, int currentPosition);

    void onStop(CastBean castBean);

    void onError(CastBean castBean, int playState, int errCode);

    void onVolumeChanged(CastBean castBean, float percent);

    void onPositionUpdate(CastBean castBean, long duration, long position);

    void onInfo(CastBean castBean, int type, int extra);

    void onInfo(CastBean castBean, int type, String info);
}
