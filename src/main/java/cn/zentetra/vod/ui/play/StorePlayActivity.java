/*
 * Plays a downloaded file from the path in its intent extra, in AvVideoView with a
 * StandardVideoController. initData uses the videoView that initView looks up, so initView has to
 * run first. The player is paused, resumed and released along with the activity's lifecycle. A
 * back press goes to the player first, and the activity handles it only when the player does not.
 */
package cn.zentetra.vod.ui.play;

import android.text.TextUtils;

import cn.zentetra.av.play.AvVideoView;
import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import app.session.ToastUtils2;
import xyz.doikki.videocontroller.StandardVideoController;

/**
 * Plays a finished download offline: the local playlist (or media file) named by the
 * "play_local_url" extra, in the app's player view with the standard controls.
 */
public class StorePlayActivity extends BaseActivity {

    /**
     * Callers put the local path under this key. A missing or empty value closes the screen.
     */
    public static final String EXTRA_PLAY_LOCAL_URL = "play_local_url";

    private AvVideoView videoView;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_store_play;
    }

    @Override
    public void initView() {
        super.initView();
        videoView = findViewById(R.id.video_view);
        StandardVideoController controller = new StandardVideoController(this);
        controller.addDefaultControlComponent("", false);
        videoView.setVideoController(controller);
    }

    @Override
    public void initData() {
        super.initData();
        String path = getIntent().getStringExtra(EXTRA_PLAY_LOCAL_URL);
        // A null or empty path shows a toast and closes the screen before the player is given any
        // URL.
        if (TextUtils.isEmpty(path)) {
            ToastUtils2.showShort(this, "播放地址为空");
            finish();
            return;
        }
        // The second argument, the headers, is null for a local path.
        videoView.setUrl(path, null);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers callbacks that run before initView has set videoView.
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before the base class tears the activity down.
        if (videoView != null) {
            videoView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressedSupport() {
        // The player consumes the press when it returns true. Otherwise the activity's normal back
        // handling runs and closes the screen.
        if (videoView == null || !videoView.onBackPressed()) {
            super.onBackPressedSupport();
        }
    }
}
