package cn.zentetra.av.play;

import android.content.Context;

import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.PlayerFactory;

/**
 * The player factory for the "IJK" engine choice in the player settings. IjkPlayer (DKPlayer's
 * player-ijk with its native ijkplayer libraries) is not served here, so each createPlayer call
 * hands on to the served AndroidMediaPlayer (the system MediaPlayer) instead.
 */
public class MyIjkPlayerFactory extends PlayerFactory<AbstractPlayer> {
    public static MyIjkPlayerFactory create() {
        return new MyIjkPlayerFactory();
    }

    @Override
    public AbstractPlayer createPlayer(Context context) {
        return new AndroidMediaPlayer(context);
    }
}
