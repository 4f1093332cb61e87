package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;

import java.io.IOException;

public class Utility {

    private static final String PLAYER_CHANNEL_ID = "player";
    private static final int PLAYER_NOTIFICATION_ID = 1;

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Puts the service in the foreground with the player notification. Its one button is an
     * explicit broadcast to the receiver: Stop while playing, Play otherwise. A service that
     * doesn't play leaves the foreground but keeps the notification, so Play works from it.
     */
    public static void showPlayerNotification(Service service, String title, boolean playing,
                                              Class<? extends BroadcastReceiver> receiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(PLAYER_CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW));
        }
        Intent button = new Intent(playing ? "com.quarotor.eagle1063.BROADCAST_PLAYER_STOP"
                : "com.quarotor.eagle1063.BROADCAST_PLAYER_PLAY").setClass(service, receiver);
        Notification notification = new NotificationCompat.Builder(service, PLAYER_CHANNEL_ID)
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(title)
                .addAction(0, playing ? "Stop" : "Play",
                        PendingIntent.getBroadcast(service, 0, button, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        service.startForeground(PLAYER_NOTIFICATION_ID, notification);
        if (!playing) {
            service.stopForeground(false);
        }
    }

    /**
     * Prepares the URL in the background and starts it once ready, then runs onStarted. Null when
     * the URL can't be opened.
     */
    public static MediaPlayer startPlayer(String url, Runnable onStarted) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            Log.e("Utility", "Cannot open " + url, e);
            player.release();
            return null;
        }
        player.setOnPreparedListener(mp -> {
            mp.start();
            onStarted.run();
        });
        player.prepareAsync();
        return player;
    }
}
