/*
 * Turns the notification's stop and play broadcasts into stop and play commands for StreamService
 * and logs each press as a streaming player event with the "lock screen" source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts whose action matches neither branch below fall through and do nothing.
        if(context != null && intent != null) {
            if(intent.getAction().equals("com.quarotor.eagle1063.BROADCAST_PLAYER_STOP")) {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_STOP");
                // startForegroundService is used because the receiver may fire while the app is in
                // the background, and the started service must then promptly call startForeground.
                ContextCompat.startForegroundService(context, playerIntent);
                // The stop action is recorded under the "pause" label.
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if(intent.getAction().equals("com.quarotor.eagle1063.BROADCAST_PLAYER_PLAY")) {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playerIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
