/*
 * Robolectric tests of MediaStreamerService, driven through MainActivity so each step is checked
 * on the screen the user sees. ShadowMediaPlayer stands in for real playback with a set
 * preparation delay, and the looper is idled by hand to fire onPrepared and deliver broadcasts.
 * The metadata test serves a small ICY stream from a local socket, because the reader thread does
 * real network reads. Services are destroyed by hand, since Robolectric only records stop
 * requests.
 */
package radio;

import static android.os.Looper.getMainLooper;
import static com.pririlia.lagauchitafm1005.MainActivityTest.application;
import static com.pririlia.lagauchitafm1005.MainActivityTest.assertStatus;
import static com.pririlia.lagauchitafm1005.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.pririlia.lagauchitafm1005.MainActivity;
import com.pririlia.lagauchitafm1005.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaStreamerServiceTest {

    /**
     * The shadowed player's preparation delay; idling the main looper this long fires onPrepared.
     */
    private static final int PREPARATION_MILLIS = 500;

    /** Runs the service as the system would for the intent that started it. */
    private static ServiceController<MediaStreamerService> start(Intent intent, int focusResponse) {
        // The service is created first so the focus response can be set before startCommand,
        // because play requests focus inside it.
        ServiceController<MediaStreamerService> service = Robolectric.buildService(MediaStreamerService.class, intent).create();
        shadowOf((AudioManager) service.get().getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(focusResponse);
        service.startCommand(0, 1);
        // Delivers the broadcasts sent during start so the activity's status is current.
        shadowOf(getMainLooper()).idle();
        return service;
    }

    private static DataSource station() {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication().getString(R.string.radio_broadcast_url));
    }

    private static ServiceController<MediaStreamerService> autoStart() {
        // Registers the station URL with a 60000 ms duration and PREPARATION_MILLIS of buffering.
        ShadowMediaPlayer.addMediaInfo(station(), new MediaInfo(60000, PREPARATION_MILLIS));
        // Uses the PLAY_INTENT that launch(false) queued through auto-start.
        return start(application().getNextStartedService(), AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    @Test
    public void playShowsPreparingThenPlayingWithNotification() {
        MainActivity activity = launch(false);
        ServiceController<MediaStreamerService> service = autoStart();
        // While buffering, the tag is already "stop", so a tap then cancels playback.
        assertStatus(activity, R.string.radio_status_preparing, R.drawable.ic_loading, "stop");

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PREPARATION_MILLIS));
        assertStatus(activity, R.string.radio_status_playing, R.drawable.ic_stop, "stop");
        // Reads back the Intent stored in the notification's PendingIntent to check where a tap on
        // it leads.
        Intent open = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("from_notification", false));
        service.destroy();
    }

    @Test
    public void tapWhileBufferingOrPlayingStops() {
        // 0 taps while still preparing; PREPARATION_MILLIS taps after onPrepared has started
        // audio.
        for(int buffered : new int[] {0, PREPARATION_MILLIS}) {
            MainActivity activity = launch(false);
            ServiceController<MediaStreamerService> service = autoStart();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(buffered));

            activity.findViewById(R.id.ivStatus).performClick();
            // The tap only records a stop request, so the service is destroyed by hand and the
            // looper is idled to deliver the stopped broadcast.
            assertNotNull(application().getNextStoppedService());
            service.destroy();
            shadowOf(getMainLooper()).idle();
            assertStatus(activity, R.string.radio_status_stopped, R.drawable.ic_play, "play");
        }
    }

    @Test
    public void errorsShowTheirTextAndStopTheService() {
        MainActivity activity = launch(false);
        ServiceController<MediaStreamerService> service =
                start(application().getNextStartedService(), AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // The error text still shows after the stop, since the error broadcast comes after the
        // stopped one.
        assertStatus(activity, R.string.radio_status_focus_denied_error, R.drawable.ic_play, "play");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Makes setDataSource throw for the station, which sends error 1.
        ShadowMediaPlayer.addException(station(), new IOException("unreachable"));
        // The tag is "play" after the error, so this tap queues a fresh start.
        activity.findViewById(R.id.ivStatus).performClick();
        service = start(application().getNextStartedService(), AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertStatus(activity, R.string.radio_status_media_player_error, R.drawable.ic_play, "play");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void songLineFollowsStreamTitle() throws Exception {
        // Holds back the second block until the first title has been seen on screen.
        CountDownLatch secondBlock = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        try(ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try(Socket client = server.accept()) {
                    OutputStream out = client.getOutputStream();
                    // icy-metaint 4 matches the four audio bytes that icyBlock puts before each
                    // length byte.
                    out.write("HTTP/1.0 200 OK\r\nicy-metaint: 4\r\n\r\n".getBytes());
                    out.write(icyBlock("StreamTitle='Artist - Song';StreamUrl='';"));
                    secondBlock.await();
                    // An empty title differs from the last one, so it is broadcast and the song
                    // line must hide.
                    out.write(icyBlock("StreamTitle='';"));
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            String url = "http://localhost:" + server.getLocalPort() + "/";
            // Zero preparation, so audio starts at once and does not hold up the check.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(60000, 0));
            MainActivity activity = launch(true);
            ServiceController<MediaStreamerService> service = start(new Intent(activity, MediaStreamerService.class)
                    .setAction(MainActivity.PLAY_INTENT).putExtra(MainActivity.URL_EXTRA, url), AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

            TextView song = activity.findViewById(R.id.tvSongInfo);
            // Titles come from the reader thread, and their broadcasts arrive only when the main
            // looper idles, so the screen is polled.
            awaitOnMainLooper(() -> song.getVisibility() == View.VISIBLE);
            assertEquals("Song", song.getText().toString());
            secondBlock.countDown();
            awaitOnMainLooper(() -> song.getVisibility() == View.GONE);
            service.destroy();
        }
    }

    /** Four bytes of audio, then the metadata's length byte and text padded to 16-byte steps. */
    private static byte[] icyBlock(String metadata) {
        byte[] text = metadata.getBytes();
        // Rounds up to whole 16-byte steps: the first block's 41 bytes give (41 + 15) / 16 = 3
        // steps, or 48 bytes.
        int blocks = (text.length + 15) / 16;
        // Bytes 0 to 3 stay zero as audio, byte 4 is the length, and the text is zero-padded after
        // byte 5.
        byte[] block = new byte[5 + blocks * 16];
        block[4] = (byte) blocks;
        System.arraycopy(text, 0, block, 5, text.length);
        return block;
    }

    private static void awaitOnMainLooper(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the final assertion fails.
        for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
