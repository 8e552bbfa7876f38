package testing;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Robolectric's media player with the playback speed a device's player keeps (its native get/setPlaybackParams). */
@Implements(MediaPlayer.class)
public class SpeedMediaPlayer extends ShadowMediaPlayer {

    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}
