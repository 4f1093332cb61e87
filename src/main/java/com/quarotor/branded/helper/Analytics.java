/*
 * Each call builds a Bundle and hands it to one shared FirebaseAnalytics instance under a fixed
 * event name. Podcast events start from the podcast's id and title, then add the action, the
 * source or the playlist title. The single instance holds the application context rather than the
 * caller's.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import java.util.Locale;

/**
 * Logs the player's events to Firebase Analytics, one event a call.
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that two first callers can't create two instances; the context passed on any
     * later call is ignored.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    /**
     * The playlist is optional, but the podcast must not be null, since podcastParams reads its id
     * and title.
     */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, PodcastPlaylist playlist, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        if (playlist != null) {
            params.putString("playlist", playlist.getTitle());
        }
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        // The event name is the enum constant in lowercase, so AUDIO_PAUSE logs as audio_pause;
        // Locale.ROOT keeps locales such as Turkish from changing the letters.
        firebaseAnalytics.logEvent(event.name().toLowerCase(Locale.ROOT), params);
    }

    private static Bundle podcastParams(Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast_title", podcast.getTitle());
        return params;
    }
}
