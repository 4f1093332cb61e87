/*
 * Keeps one MediaPlayer for the podcast selected in BrandedApplication and changes it by the
 * action string passed to onStartCommand, which ends every command by redrawing the foreground
 * notification from the resulting state. playSelected releases any earlier player before making
 * the next one. The pause, resume, release and start-callback paths keep the app's podcastPlaying
 * flag in step with the player. The static methods only turn stored playlists and podcasts into
 * Android Auto items, close the Realm they were given and send the list.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast, pauses, resumes and jumps 30 seconds on command, and builds
 * Android Auto's podcast browse items.
 */
public class PodcastService extends Service {

    private static final int JUMP_MS = 30000;

    private MediaPlayer player;
    /**
     * True only after STOP has paused a live player, until PLAY resumes it or release runs; PLAY
     * resumes only while this is set.
     */
    private boolean paused;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null action throws here, as any switch on a null String does; an unknown action only
        // redraws the notification.
        switch (intent.getAction()) {
            case "com.quarotor.eagle1063.ACTION_PLAYER_PLAY_REMOTE":
                // Always restarts from the current selection, even when a player exists, so a
                // newly chosen episode replaces the old one.
                playSelected();
                break;
            case "com.quarotor.eagle1063.ACTION_PLAYER_PLAY":
                if (player == null) {
                    playSelected();
                } else if (paused) {
                    paused = false;
                    player.start();
                    BrandedApplication.getContext().setPodcastPlaying(true);
                }
                break;
            case "com.quarotor.eagle1063.ACTION_PLAYER_STOP":
                if (player != null && !paused) {
                    paused = true;
                    player.pause();
                }
                // Cleared even when there is no player or it was already paused.
                BrandedApplication.getContext().setPodcastPlaying(false);
                break;
            case "com.quarotor.eagle1063.ACTION_PLAYER_BACKWARD":
                jump(-JUMP_MS);
                break;
            case "com.quarotor.eagle1063.ACTION_PLAYER_FORWARD":
                jump(JUMP_MS);
                break;
        }
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // A player that is still preparing counts as playing, so the button already reads Stop.
        Utility.showPlayerNotification(this, podcast == null ? "Podcasts" : podcast.getTitle(),
                player != null && !paused, NotificationPodcastPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void playSelected() {
        release();
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast == null) {
            return;
        }
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        // When startPlayer returns null because the URL can't be opened, player stays null and a
        // later PLAY tries again; the flag turns true only once preparation finishes.
        player = Utility.startPlayer(podcast.getPodcastURL(), () -> BrandedApplication.getContext().setPodcastPlaying(true));
    }

    private void jump(int deltaMs) {
        if (player != null) {
            // Clamped to the range 0 to duration: at 10000 ms, a jump of -30000 gives -20000, so
            // the player seeks to 0.
            player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + deltaMs)));
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        paused = false;
        BrandedApplication.getContext().setPodcastPlaying(false);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Android Auto's "Podcasts" node: one browsable item a playlist, in the order given. */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm,
            RealmResults<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaItem.FLAG_BROWSABLE));
        }
        // Closes the caller's Realm once the results are read, so the caller must not use it
        // afterwards.
        realm.close();
        result.sendResult(mediaItems);
    }

    /** A playlist's node: one playable item for each of its podcasts, none for an unknown id. */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm,
            String parentId, List<MediaItem> mediaItems, Context context) {
        // Matches podcasts whose playlistId equals parentId, so an unknown id sends an empty list.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    private static MediaItem mediaItem(String mediaId, String title, int flags) {
        return new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
