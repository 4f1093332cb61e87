/*
 * Keeps at most one MediaPlayer for the stream URL taken from resources, created on PLAY and
 * released on STOP or when the service is destroyed. Every command then redraws the foreground
 * notification, offering Stop while a player exists and Play otherwise. The app's playing flag
 * turns true only when preparation finishes, and false on each release.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the live stream on ACTION_PLAYER_PLAY and stops it on ACTION_PLAYER_STOP, showing the
 * player notification whose button sends NotificationPlayerBroadcastReceiver's broadcasts.
 */
public class StreamService extends Service {

    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The constant comes first, so a null action matches neither branch and only redraws the
        // notification.
        if ("com.quarotor.eagle1063.ACTION_PLAYER_PLAY".equals(intent.getAction())) {
            // A repeated PLAY, even while the first player is still preparing, opens no second
            // stream.
            if (player == null) {
                BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
                player = Utility.startPlayer(getString(R.string.stream_url), () -> BrandedApplication.getContext().setPlaying(true));
            }
        } else if ("com.quarotor.eagle1063.ACTION_PLAYER_STOP".equals(intent.getAction())) {
            stop();
        }
        Utility.showPlayerNotification(this, "Listen Live", player != null, NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        BrandedApplication.getContext().setPlaying(false);
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
