/*
 * Tests AndroidAutoService in two ways. browse binds a MediaBrowserCompat to a set-up service and
 * collects the children of a media id. The session callback, read from another instance by
 * reflection, is called directly for play, pause, custom actions and media buttons. Started
 * services and logged events are checked with PlayerServicesTest's helpers. Robolectric builds the
 * application anew for each test, and its onCreate runs Realm.init, so data stored by one test
 * doesn't reach another.
 */
package com.quarotor.branded.service;

import static android.view.KeyEvent.*;
import static com.quarotor.branded.BrandedApplication.PlayerType.*;
import static com.quarotor.branded.service.PlayerServicesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The car's browse tree, its controls and the shared media session. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private final BrandedApplication app = BrandedApplication.getContext();
    /**
     * Set up at construction, before each test body; recreatedServiceReusesTheSession expects the
     * session it reads from the app to come from this service.
     */
    private final MediaSessionCompat.Callback callback = ReflectionHelpers.getField(
            Robolectric.setupService(AndroidAutoService.class), "mMediaSessionCallback");

    /** Connects as a car client does and returns the children of parentId, printing each. */
    private List<MediaItem> browse(String parentId) {
        ComponentName name = new ComponentName(app, AndroidAutoService.class);
        AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Binding returns the service's browser binder, and the test's uid is mapped to the app's
        // package so a lookup of the caller's package finds it.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connection and subscription callbacks arrive on the main looper, so it is idled after
        // each step before the children are read.
        ShadowLooper.idleMainLooper();
        List<MediaItem> children = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> items) {
                children.addAll(items);
            }
        });
        ShadowLooper.idleMainLooper();
        children.forEach(child -> System.out.println(parentId + " > " + child));
        return children;
    }

    /** The titles of the items, "?" for one without the flag. */
    private static List<String> titles(List<MediaItem> items, int flag) {
        List<String> titles = new ArrayList<>();
        // An item whose flags differ from flag becomes "?", so one list checks flags and titles
        // together: the playable Listen Live item shows as "?" when FLAG_BROWSABLE is checked.
        items.forEach(item -> titles.add(item.getFlags() == flag ? item.getDescription().getTitle().toString() : "?"));
        return titles;
    }

    private boolean press(int action, int keyCode) {
        // Calls the callback directly and returns whether it reported the button as handled.
        return callback.onMediaButtonEvent(mediaButton(action, keyCode));
    }

    private static Intent mediaButton(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    private static void storeLibrary() {
        // Morning Show is stored before Drive Time so that sorting can be checked; l1 holds p1 and
        // p2, l2 holds p3, and only p1 uses EPISODE_URL.
        store(new PodcastPlaylist("l2", "Morning Show"), new PodcastPlaylist("l1", "Drive Time"),
                new Podcast("p1", EPISODE_URL, "Episode 1", "l1"), new Podcast("p2", "http://localhost/2.mp3", "Episode 2", "l1"),
                new Podcast("p3", "http://localhost/3.mp3", "Episode 3", "l2"));
    }

    @Test
    public void rootListsListenLiveAndPodcastsOnceStored() {
        // Before anything is stored, the root holds only the playable Listen Live item; afterwards
        // a browsable Podcasts item follows it, and both carry an icon.
        assertEquals(List.of("Listen Live"), titles(browse("rootMediaId"), MediaItem.FLAG_PLAYABLE));
        storeLibrary();
        List<MediaItem> root = browse("rootMediaId");
        assertEquals(List.of("?", "Podcasts"), titles(root, MediaItem.FLAG_BROWSABLE));
        assertTrue(root.get(0).getDescription().getIconBitmap() != null && root.get(1).getDescription().getIconBitmap() != null);
    }

    @Test
    public void podcastsListsPlaylistsByTitle() {
        storeLibrary();
        List<MediaItem> playlists = browse("podcastsMediaId");
        // Expected in title order, the reverse of the storing order, with each playlist's id as
        // its media id.
        assertEquals(List.of("Drive Time", "Morning Show"), titles(playlists, MediaItem.FLAG_BROWSABLE));
        assertEquals("l1", playlists.get(0).getMediaId());
    }

    @Test
    public void playlistListsItsPodcasts() {
        storeLibrary();
        List<MediaItem> podcasts = browse("l1");
        assertEquals(List.of("Episode 1", "Episode 2"), titles(podcasts, MediaItem.FLAG_PLAYABLE));
        assertEquals("p1", podcasts.get(0).getMediaId());
        assertTrue(browse("unknown").isEmpty());
    }

    @Test
    public void playFromMediaIdStartsTheChosenPlayer() {
        storeLibrary();
        callback.onPlayFromMediaId("listenLiveMediaId", null);
        // Listen Live starts the stream with PLAY; a podcast id selects that podcast and sends
        // PLAY_REMOTE, which restarts even a running player; an unknown id starts nothing.
        assertStarted(StreamService.class, "PLAY");
        callback.onPlayFromMediaId("p1", null);
        assertEquals("p1", app.getSelectedPodcast().getPodcastId());
        assertStarted(PodcastService.class, "PLAY_REMOTE");
        callback.onPlayFromMediaId("unknown", null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void transportControlsReachTheCurrentPlayerAndLogOnlyInCar() {
        app.setCurrentPlayer(LISTENLIVE);
        // With the stream current but not playing, pause sends nothing; once playing, it sends
        // STOP, and outside car mode nothing is logged.
        callback.onPause();
        assertNull(shadowOf(app).getNextStartedService());
        app.setPlaying(true);
        callback.onPause();
        assertStarted(StreamService.class, "STOP");
        assertTrue(events().isEmpty());
        // From here the UI mode is car, so the callbacks also log events, and the second event
        // logged is expected to be the search's play from android auto.
        app.getSystemService(UiModeManager.class).enableCarMode(0);
        app.setCurrentPlayer(PODCASTS);
        app.setPodcastPlaying(true);
        callback.onStop();
        assertStarted(PodcastService.class, "STOP");
        callback.onPlayFromSearch("news", null);
        assertStarted(PodcastService.class, "PLAY");
        assertTrue(events().get(1).contains("action=play, source=android auto"));
    }

    @Test
    public void customActionsJumpThePodcast30Seconds() {
        selectEpisode();
        // The callback only starts PodcastService, which Robolectric doesn't run, so each jump is
        // replayed on this instance: forward from 0 lands at 30000, then backward lands at 0.
        PodcastService podcasts = command(Robolectric.setupService(PodcastService.class), "PLAY_REMOTE");
        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertStarted(PodcastService.class, "FORWARD");
        assertEquals(30000, player(command(podcasts, "FORWARD")).getCurrentPosition());
        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        assertStarted(PodcastService.class, "BACKWARD");
        assertEquals(0, player(command(podcasts, "BACKWARD")).getCurrentPosition());
    }

    @Test
    public void mediaButtonsActOnKeyDownOnly() {
        // No player is current yet, so play/pause is expected to start the stream.
        assertTrue(press(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE));
        assertStarted(StreamService.class, "PLAY");
        app.setCurrentPlayer(LISTENLIVE);
        app.setPlaying(true);
        assertTrue(press(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE));
        assertStarted(StreamService.class, "STOP");
        assertTrue(press(ACTION_DOWN, KEYCODE_MEDIA_PAUSE));
        assertStarted(StreamService.class, "STOP");
        // Key-up events and non-media keys return false and start nothing; because ||
        // short-circuits, the volume key is pressed only after the key-up returned false.
        assertFalse(press(ACTION_UP, KEYCODE_MEDIA_PLAY) || press(ACTION_DOWN, KEYCODE_VOLUME_UP));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mediaButtonReceiverAbortsOrderedBroadcastWithKeyEvent() {
        List<Intent> reached = new ArrayList<>();
        IntentFilter lower = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority -1 runs this receiver after those at the default priority 0, so it is reached
        // only if none of them aborts the broadcast.
        lower.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reached.add(intent);
            }
        }, lower);
        app.sendOrderedBroadcast(mediaButton(ACTION_DOWN, KEYCODE_MEDIA_PLAY), null);
        ShadowLooper.idleMainLooper();
        assertTrue(reached.isEmpty());
        // Without EXTRA_KEY_EVENT the broadcast is expected to pass on, so this receiver is
        // reached once.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, reached.size());
    }

    @Test
    public void togglePublishesPlayingOrStopped() {
        AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);
        service.toggleMediaPlaybackState(true);
        PlaybackStateCompat state = service.mSession.getController().getPlaybackState();
        // Playing is expected to offer only ACTION_STOP, and stopped only ACTION_PLAY.
        assertEquals(List.of(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.ACTION_STOP), List.of(state.getState(), state.getActions()));
        service.toggleMediaPlaybackState(false);
        state = service.mSession.getController().getPlaybackState();
        assertEquals(List.of(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.ACTION_PLAY), List.of(state.getState(), state.getActions()));
    }

    @Test
    public void recreatedServiceReusesTheSession() {
        MediaSessionCompat first = app.getmSession();
        // A second service is expected to take the session already in the app rather than make its
        // own.
        assertSame(first, Robolectric.setupService(AndroidAutoService.class).mSession);
    }
}
