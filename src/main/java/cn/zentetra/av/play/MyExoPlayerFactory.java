package cn.zentetra.av.play;

import android.content.Context;

import com.dueeeke.videoplayer.exo.ExoMediaPlayer;
import com.dueeeke.videoplayer.player.AbstractPlayer;
import com.dueeeke.videoplayer.player.PlayerFactory;

/**
 * Each createPlayer call returns a new ExoMediaPlayer.
 */
public class MyExoPlayerFactory extends PlayerFactory {
    public static MyExoPlayerFactory create() {
        return new MyExoPlayerFactory();
    }

    @Override
    public AbstractPlayer createPlayer(Context context) {
        return new ExoMediaPlayer(context);
    }
}
