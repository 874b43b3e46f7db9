/*
 * Robolectric tests of MainActivity: auto-start on a plain launch, no start from the notification,
 * the offline error dialog, the volume bar and the social links. Its static helpers launch,
 * application and assertStatus are shared with MediaStreamerServiceTest. Started services and
 * activities are read from Robolectric's queues, which each read consumes, so the order of
 * assertions matters.
 */
package com.pririlia.lagauchitafm1005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;

import radio.MediaStreamerService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest's launcher intent names, as a phone's launcher does. */
    public static MainActivity launch(boolean fromNotification) {
        Context app = RuntimeEnvironment.getApplication();
        // Uses the manifest's launcher intent rather than a hand-built one, so the assertion below
        // also checks that MainActivity is the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if(fromNotification) {
            intent.putExtra("from_notification", true);
        }
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so launch-time logic such as
        // auto-start has already run.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * text and icon are resource IDs; the tag, "play" or "stop", is what the status view carries
     * to decide what the next tap does.
     */
    public static void assertStatus(MainActivity activity, int text, int icon, String tag) {
        ImageView ivStatus = activity.findViewById(R.id.ivStatus);
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(icon, shadowOf(ivStatus.getDrawable()).getCreatedFromResId());
        assertEquals(tag, ivStatus.getTag());
    }

    @Test
    public void startShowsStoppedAndAutoStartsPlayback() {
        MainActivity activity = launch(false);
        // autoStart marks the next tap as a stop before the service reports anything.
        assertStatus(activity, R.string.radio_status_stopped, R.drawable.ic_play, "stop");
        // Taking this intent from the queue leaves it empty, so the later assertNull sees only
        // what the second launch started.
        Intent play = application().getNextStartedService();
        assertEquals(MediaStreamerService.class.getName(), play.getComponent().getClassName());
        assertEquals(MainActivity.PLAY_INTENT, play.getAction());
        assertEquals(activity.getString(R.string.radio_broadcast_url), play.getStringExtra(MainActivity.URL_EXTRA));

        // A launch from the notification must join the running stream rather than start another.
        launch(true);
        assertNull(application().getNextStartedService());
    }

    @Test
    public void playTapOfflineShowsErrorDialogAndStartsNoService() {
        MainActivity activity = launch(true);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Null info for both mobile and Wi-Fi is how the shadow reports no connection.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        activity.findViewById(R.id.ivStatus).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Razón: Usted no está conectado a internet", shadowOf(dialog).getMessage().toString());
        assertNull(application().getNextStartedService());
    }

    @Test
    public void volumeBarFollowsAndSetsMusicVolume() {
        MainActivity activity = launch(true);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The bar's range is the music stream's own volume range, and it starts at the current
        // volume.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        assertEquals(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), seekBar.getProgress());

        // Moving the bar must write straight through to the music stream volume.
        seekBar.setProgress(3);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void linksOpenTheirAddresses() {
        MainActivity activity = launch(true);
        int[] views = {R.id.ivFacebook, R.id.ivTwitter, R.id.ivInstagram, R.id.layoutWhatsapp, R.id.tvPoweredBy};
        String[] addresses = {activity.getString(R.string.radio_facebook), activity.getString(R.string.radio_twitter),
                activity.getString(R.string.radio_instagram),
                "https://api.whatsapp.com/send?phone=" + activity.getString(R.string.radio_mobile) + "@s.whatsapp.com",
                "https://api.whatsapp.com/send?phone=+15550100000@s.whatsapp.com"};
        for(int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            // Each click queues one activity and this call takes it, so clicks and addresses must
            // stay in matching order.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(addresses[i], opened.getDataString());
        }
    }
}
