/*
 * Turns the notification's stop and play broadcasts into stop and play commands for
 * PodcastService, but only while BrandedApplication holds a selected podcast. Each accepted press
 * logs two analytics events for that podcast: a general podcast event and a player event with the
 * "lock screen" source. With no podcast selected the broadcast is dropped, so no service starts
 * and nothing is logged.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null && intent != null) {
            if(intent.getAction().equals("com.quarotor.eagle1063.BROADCAST_PLAYER_STOP")) {
                // The selected podcast comes from app-wide state and is read again for each use
                // below rather than held in a local variable.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    playerIntent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, playerIntent);
                    // A stop is logged as "pause" in the general event and as AUDIO_PAUSE in the
                    // player event. The general event gets null as its third argument.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if(intent.getAction().equals("com.quarotor.eagle1063.BROADCAST_PLAYER_PLAY")) {
                // Same path as the stop branch, with the play action and the "play" and
                // AUDIO_PLAYBACK events.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    playerIntent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, playerIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
