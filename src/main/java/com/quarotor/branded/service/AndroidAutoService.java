/*
 * Exposes the live stream and stored podcasts to media browsers such as Android Auto, and turns
 * media-session commands into start-service intents for StreamService or PodcastService. On
 * creation it reuses or creates the single MediaSessionCompat held by BrandedApplication, attaches
 * this service's callback and publishes the session token. Browsing is a tree. The root holds a
 * playable Listen Live item and, when Realm stores any playlist, a browsable Podcasts node whose
 * children PodcastService builds. Play and stop pick the target service from the app's current
 * player type. The standard session callbacks log only in car UI mode, while media-button
 * play/pause toggles log under the lock-screen source.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Controller bound to the session token; it stays null if construction throws RemoteException.
     */
    protected MediaControllerCompat mController;
    /**
     * Shared with the rest of the app through BrandedApplication, so it may be a session another
     * component created.
     */
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Media ids of the tree's root, the playable live item and the browsable podcasts node.
     * onLoadChildren passes any other id on to PodcastService, and onPlayFromMediaId looks it up
     * as a podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    /**
     * Custom action names handled in onCustomAction, where they map to PodcastService's backward
     * and forward actions.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    @Override
    public void onCreate() {
        super.onCreate();

        // The session token is published during creation, so browsers that connect find a session
        // to control.
        setupMediaSession();
    }

    private void setupMediaSession() {
        // Create a MediaSessionCompat
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // Media-button PendingIntent. Request code 0 with FLAG_UPDATE_CURRENT makes repeated
        // creation update the same PendingIntent instead of adding another.
        PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the first caller creates the session. Later service instances reuse the stored one,
        // so there is one session app-wide as long as BrandedApplication keeps it.
        if(BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mediaButtonReceiverPendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // Create a MediaControllerCompat
        try {
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Lets the session receive transport controls and media buttons. Newer platforms apply
        // these by default, but older ones need the flags.
        mSession.setFlags( MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        // Set the session active
        mSession.setActive(true);
        // set the session's token so that client activities can communicate with it.
        mSessionToken = mSession.getSessionToken();
        // MediaBrowserServiceCompat accepts the token only once per service instance and throws if
        // it is set again.
        setSessionToken(mSessionToken);
        // The callback is attached on every setup, so with a reused session the newest instance of
        // this service receives the commands.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Each callback turns a session command into a service intent through the helpers below.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            // Resumes whichever player BrandedApplication reports as current, not always the
            // stream.
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            // Stop is handled exactly like pause, including the "pause" analytics label.
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: "+mediaId);
            // mediaId is either the live item's id or a podcastId taken from the browse tree.
            playAndroidAuto(mediaId);
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The query is ignored; a search only resumes the current player.
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            // Both jump actions always go to PodcastService, whatever the current player type.
            if(action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playerIntent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
            } else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playerIntent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only key-down events from ACTION_MEDIA_BUTTON intents are handled. Key-up, other
            // keys and other actions return false, which reports the event as unhandled.
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = keyEvent.getKeyCode();
                    if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // The toggle chooses by BrandedApplication.isPlaying(). stopAndroidAuto
                        // and resumeAndroidAuto then pick the service from the current player
                        // type.
                        if(BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                            || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        // The pause, stop and play keys act without logging an event, unlike the
                        // play/pause toggle.
                        stopAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        resumeAndroidAuto();
                        return true;
                    }
                }
            }

            return false;
        }
    };

    /**
     * Media-button component named when the session is created. It reads the key event and prints
     * its action. It forwards nothing to the session, and abortBroadcast stops delivery to
     * lower-priority receivers when the broadcast is ordered.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * Overwritten on each broadcast this receiver accepts.
         */
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                return;
            }
            try {
                System.out.println(event.getAction());
            } catch (Exception ex) {
            }

            abortBroadcast();
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client package and uid gets the same root, with no extras.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // Opened for every parent id. The root branch closes it itself, and the other two branches
        // hand it, along with the result, to PodcastService helpers.
        Realm realm = Realm.getDefaultInstance();
        // Playlists are queried up front, sorted by title. The root uses only their count, the
        // podcasts branch passes them on, and the last branch does not use them.
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class)
                                                    .findAll()
                                                    .sort("title", Sort.ASCENDING);

        if(parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder liveBuilder = new MediaDescriptionCompat.Builder();
            liveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            liveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            liveBuilder.setTitle("Listen Live");
            // Marked playable, so selecting it reaches onPlayFromMediaId with
            // LISTEN_LIVE_MEDIA_ID.
            mediaItems.add(new MediaBrowserCompat.MediaItem(liveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // With zero stored playlists the root shows only Listen Live. With one or more it adds
            // Podcasts.
            if(playlists.size() > 0) {
                MediaDescriptionCompat.Builder podcastsBuilder = new MediaDescriptionCompat.Builder();
                podcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastsBuilder.setTitle("Podcasts");

                // Marked browsable, so opening it calls onLoadChildren again with
                // PODCASTS_MEDIA_ID.
                mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            // Closed before sending. The items hold built descriptions with bitmaps and strings,
            // not live Realm objects.
            realm.close();

            result.sendResult(mediaItems);
        } else if(parentId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, AndroidAutoService.this);
        } else {
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, AndroidAutoService.this);
        }
    }

    private void playAndroidAuto(String mediaId) {
        if(mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent playerIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playerIntent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            // An id that matches no stored podcast skips playback, and only the Realm is closed.
            Podcast podcast = realm.where(Podcast.class)
                    .equalTo("podcastId", mediaId)
                    .findFirst();

            if(podcast != null) {
                // Only the URL is stored here. Playback starts only if getSelectedPodcast then
                // returns non-null from that state.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    // Uses the remote play action, unlike the plain play action that
                    // resumeAndroidAuto sends.
                    playerIntent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
                }
            }

            // Reached on both the found and the not-found paths.
            realm.close();
        }
    }
    
    private void resumeAndroidAuto() {
        // Any player type other than PODCASTS falls back to the stream service.
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else {
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        }
    }

    private void stopAndroidAuto() {
        // A stop goes only to the current player, and only while it reports that it is playing.
        // Otherwise no intent is sent, so stopping while idle starts no service.
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.eagle1063.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        }
    }

    /**
     * Publishes a minimal state: while playing only stop is offered, and otherwise only play. The
     * position is always 0 at normal speed 1.0.
     */
    protected void toggleMediaPlaybackState(boolean playing) {
        PlaybackStateCompat playbackState;

        if (playing) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f)
                    .build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1.0f)
                    .build();
        }

        mSession.setPlaybackState(playbackState);
    }
}
