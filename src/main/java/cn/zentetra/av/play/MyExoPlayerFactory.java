/*
 * Player factory whose createPlayer builds a new ExoMediaPlayer for the given context on every
 * call; create() returns a fresh factory.
 */
package cn.zentetra.av.play;

import android.content.Context;

import xyz.doikki.videoplayer.exo.ExoMediaPlayer;
import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.PlayerFactory;

public class MyExoPlayerFactory extends PlayerFactory {
    public static MyExoPlayerFactory create() {
        return new MyExoPlayerFactory();
    }

    @Override
    public AbstractPlayer createPlayer(Context context) {
        return new ExoMediaPlayer(context);
    }
}
