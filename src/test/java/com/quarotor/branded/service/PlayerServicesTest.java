/*
 * Tests StreamService and PodcastService by calling onStartCommand directly, then pressing the
 * notification's button and checking which service the receiver started. The static helpers are
 * shared with AndroidAutoServiceTest. store writes objects into Realm in one transaction, and
 * events reads the logged analytics events. assertStarted takes the next started-service intent,
 * and playable registers media for a URL so that preparation succeeds.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The live stream and podcast players with their notifications and receivers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServicesTest {

    /**
     * The prefix of every service action; tests append PLAY, STOP, PLAY_REMOTE and the rest.
     */
    static final String ACTION = "com.quarotor.eagle1063.ACTION_PLAYER_";
    static final String EPISODE_URL = "http://localhost/episode1.mp3";

    private final BrandedApplication app = BrandedApplication.getContext();

    static void store(RealmObject... objects) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (RealmObject object : objects) {
            realm.copyToRealm(object);
        }
        realm.commitTransaction();
    }

    static List<String> events() {
        List<String> events = new ArrayList<>();
        // FirebaseAnalytics.logEvent writes the event name and then its Bundle under this tag,
        // giving entries such as streaming_player Bundle[{action=pause, source=lock screen}].
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(item -> events.add(item.msg));
        return events;
    }

    static void assertStarted(Class<?> service, String action) {
        // getNextStartedService consumes one intent per call, so repeated calls check started
        // services in order, and a null result means none is left.
        Intent started = shadowOf(BrandedApplication.getContext()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(ACTION + action, started.getAction());
    }

    static <T extends Service> T command(T service, String action) {
        service.onStartCommand(new Intent(ACTION + action), 0, 1);
        // Idling runs the prepared listener, so the player has started and the app's flag is set
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
        return service;
    }

    static MediaPlayer player(Service service) {
        return ReflectionHelpers.getField(service, "player");
    }

    static void playable(String url) {
        // Registers 600000 ms of media with no preparation delay, so preparation succeeds and
        // getDuration gives 600000; a 30000 ms jump therefore never reaches the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Stores a podcast, makes its URL playable and selects it. */
    static void selectEpisode() {
        store(new Podcast("p1", EPISODE_URL, "Episode 1", "l1"));
        playable(EPISODE_URL);
        BrandedApplication.getContext().setSelectedPodcastURL(EPISODE_URL);
    }

    /** Checks the notification's one button, then sends it as the system does. */
    private static void pressButton(Service service, String title) throws Exception {
        // Reads the last notification passed to startForeground; it remains after
        // stopForeground(false), which is how the Play button is still found after STOP.
        Notification.Action button = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(title, button.title);
        // Sending the PendingIntent delivers the explicit broadcast to the receiver class, which
        // is expected to start the service.
        button.actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void streamPlaysAndItsNotificationStopsIt() throws Exception {
        playable(app.getString(R.string.stream_url));
        StreamService service = command(Robolectric.setupService(StreamService.class), "PLAY");
        assertTrue(player(service).isPlaying() && app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        pressButton(service, "Stop");
        assertStarted(StreamService.class, "STOP");
        // The receiver only starts the service, and Robolectric doesn't run a started service, so
        // the test issues STOP itself.
        command(service, "STOP");
        assertFalse(player(service) != null || app.isPlaying());
        pressButton(service, "Play");
        assertStarted(StreamService.class, "PLAY");
    }

    @Test
    public void notificationReceiverRelaysToStreamAndLogs() {
        new NotificationPlayerBroadcastReceiver().onReceive(app, new Intent("com.quarotor.eagle1063.BROADCAST_PLAYER_STOP"));
        assertStarted(StreamService.class, "STOP");
        // The Stop button is logged as a pause from the lock screen.
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=lock screen}]"), events());
    }

    @Test
    public void podcastPlaysPausesFromNotificationAndResumes() throws Exception {
        selectEpisode();
        PodcastService service = command(Robolectric.setupService(PodcastService.class), "PLAY_REMOTE");
        MediaPlayer player = player(service);
        assertTrue(player.isPlaying() && app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        assertEquals("Episode 1", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        pressButton(service, "Stop");
        assertStarted(PodcastService.class, "STOP");
        // A podcast pause from the notification is expected to log two events: a podcast event
        // with action pause and the podcast id, then audio_pause with source lock screen.
        assertTrue(events().get(0).contains("action=pause") && events().get(0).contains("podcast_id=p1"));
        assertTrue(events().get(1).startsWith("audio_pause") && events().get(1).contains("source=lock screen"));
        command(service, "STOP");
        assertFalse(player.isPlaying() || app.isPodcastPlaying());
        // PLAY after STOP resumes the same MediaPlayer object rather than creating a new one.
        command(service, "PLAY");
        assertTrue(player.isPlaying() && app.isPodcastPlaying());
    }

    @Test
    public void podcastReceiverDoesNothingWithoutSelectedPodcast() {
        NotificationPodcastPlayerBroadcastReceiver receiver = new NotificationPodcastPlayerBroadcastReceiver();
        receiver.onReceive(app, new Intent("com.quarotor.eagle1063.BROADCAST_PLAYER_STOP"));
        receiver.onReceive(app, new Intent("com.quarotor.eagle1063.BROADCAST_PLAYER_PLAY"));
        // With nothing selected, neither button starts a service or logs an event.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(events().isEmpty());
    }
}
