/*
 * Stand-in for DKPlayer's ExoPlayer engine (xyz.doikki.videoplayer.exo.ExoMediaPlayer, module
 * player-exo), which needs ExoPlayer 2.x and is not served. It is not the library's code: it hands
 * every call on to the served xyz.doikki.videoplayer.player.AndroidMediaPlayer (the system MediaPlayer).
 */
package xyz.doikki.videoplayer.exo;

import android.content.Context;

import xyz.doikki.videoplayer.player.AndroidMediaPlayer;

public class ExoMediaPlayer extends AndroidMediaPlayer {

    public ExoMediaPlayer(Context context) {
        super(context);
    }
}
