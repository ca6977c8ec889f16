/*
 * Plays sounds through one shared instance that holds the application context. Each play call
 * releases the previous player before it creates the next one.
 */
package com.ctc.apps.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * 用 MediaPlayer 播放声音，同一时间只放一个
 */
public class SoundPlayer {
    private static SoundPlayer instance;
    private final Context context;
    private MediaPlayer player;

    private SoundPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    public void play(Uri uri, boolean loop) {
        if (player != null) {
            // Releasing stops any sound that is still playing, so only the newest one is heard.
            player.release();
        }
        // create 在无法播放时返回 null
        player = MediaPlayer.create(context, uri);
        if (player != null) {
            player.setLooping(loop);
            player.start();
        }
    }
}
