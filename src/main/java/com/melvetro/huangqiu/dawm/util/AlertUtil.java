/*
 * Gives the user a short notice with two static calls that need only a Context: playRing plays the
 * bundled ring sound once, and vibrate2 runs one fixed vibration pattern.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.melvetro.huangqiu.dawm.R;

/**
 * 声音和震动提示
 * 
 */
public final class AlertUtil {

    /**
     * 触发声音提示
     */
    public static void playRing(Context context) {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.ring);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Releasing the player here, once the sound ends, means each call's player lives
                // only as long as its playback.
                player.release();
            }
        });
        mp.start();
    }

    /**
     * 触发震动提示
     */
    public static void vibrate2(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // 第一个参数是节奏数组，第二个参数是重复的起始下标，-1为不重复
        long[] pattern = {1000, 50, 50, 100, 50 }; // 停止 开启 停止 开启 停止
        v.vibrate(pattern, -1);
    }
}
