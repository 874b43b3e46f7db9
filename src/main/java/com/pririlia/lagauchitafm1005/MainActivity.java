/*
 * Hosts the radio player screen. It starts and stops MediaStreamerService, mirrors that service's
 * state through broadcasts and its static isPlaying/isPreparing queries, drives the music-stream
 * volume from a seekbar and opens social links. The play/stop icon keeps its toggle direction in
 * its view tag, "play" or "stop". The click handler, autoStart and updateStatusImage all rewrite
 * that tag. onCreate registers the receiver and reads the launch extras before it builds the UI,
 * because the UI setup may auto-start playback depending on those extras.
 */
package com.pririlia.lagauchitafm1005;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import helpers.DialogHelper;

import radio.MediaStreamerService;

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag used for every message in this class.
     */
    private static final String TAG = "MediaStreamer";
    /**
     * Action and extra names. The six actions added to the receiver's filter below are the ones
     * this activity reacts to. PLAY_INTENT and URL_EXTRA are put on the intent sent to
     * MediaStreamerService.
     */
    public final static String ERROR_INTENT = "com.pririlia.lagauchitafm1005.ERROR";
    public final static String METADATA_CHANGED = "com.pririlia.lagauchitafm1005.METADATA_CHANGED";
    public final static String ERROR_EXTRA = "com.pririlia.lagauchitafm1005.ERROR_EXTRA";
    public final static String CLEAR_ERROR_INTENT = "com.pririlia.lagauchitafm1005.CLEAR_ERROR";
    public final static String STOPPED_PLAYBACK_INTENT = "com.pririlia.lagauchitafm1005.STOPPED_PLAYBACK";
    public final static String STARTED_PLAYBACK_INTENT = "com.pririlia.lagauchitafm1005.STARTED_PLAYBACK";
    public final static String PREPARING_PLAYBACK_INTENT = "com.pririlia.lagauchitafm1005.PREPARING_PLAYBACK";
    public final static String PLAY_INTENT = "com.pririlia.lagauchitafm1005.PLAY";
    public final static String STOP_INTENT = "com.pririlia.lagauchitafm1005.STOP";
    public final static String KILL_SERVICE_INTENT = "com.pririlia.lagauchitafm1005.KILL_SERVICE";
    public final static String PLAYBACK_TIMEOUT_INTENT = "com.pririlia.lagauchitafm1005.PLAYBACK_TIMEOUT";
    public final static String CANCEL_PLAYBACK_INTENT = "com.pririlia.lagauchitafm1005.CANCEL_PLAYBACK";
    public final static String URL_EXTRA = "com.pririlia.lagauchitafm1005.URL_EXTRA";

    /**
     * Created and registered once in createOwnBroadcastReceiver from onCreate, and unregistered in
     * onDestroy, so the two calls pair up per activity instance.
     */
    BroadcastReceiver receiver;
    TextView tvStatus, tvSongInfo, tvPoweredBy;
    private ImageView ivStatus;
    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    /**
     * Set from the "from_notification" launch extra; when true, the screen opens without
     * auto-starting playback.
     */
    private boolean fromNotification = false;


    /**
     * checkIntentInfo must run before initializeUIElements, since the auto-start decision at the
     * end of UI setup reads fromNotification.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        createOwnBroadcastReceiver();
        checkIntentInfo();
        initializeUIElements();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

    /**
     * With no extras, or extras without the key, fromNotification stays false and playback
     * auto-starts.
     */
    private void checkIntentInfo() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.fromNotification = extras.getBoolean("from_notification", false);
        }
    }

    private void createOwnBroadcastReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs before every handled action and rewrites the icon, its tag and tvStatus from
                // the service's static state, so a tap afterwards toggles the right way; the
                // action's own text then replaces the status line.
                updateStatusImage();

                if(MainActivity.ERROR_INTENT.equals(intent.getAction())) { // ERROR INTENT
                    Log.i(TAG, "MainActivity.mReceiver received an error!");

                    // 0: audio focus denied, 1 (default): media player error
                    int faultyOrigin = intent.getIntExtra(MainActivity.ERROR_EXTRA, 1);
                    // Any origin other than 0 shows the media player error text; for example, an
                    // extra of 1, a missing extra (default 1) or a value of 7 all end up with the
                    // same status string.
                    switch(faultyOrigin) {
                        case 0:
                            tvStatus.setText(getResources().getString(R.string.radio_status_focus_denied_error));
                            Log.e(TAG, "FocusDenied!");
                            break;

                        case 1:
                            Log.e(TAG, "ERROR on MediaPlayer!");
                            tvStatus.setText(getResources().getString(R.string.radio_status_media_player_error));
                            break;

                        default:
                            Log.e(TAG, "MediaPlayer error!");
                            tvStatus.setText(getResources().getString(R.string.radio_status_media_player_error));
                            break;
                    }

                } else if(MainActivity.CLEAR_ERROR_INTENT.equals(intent.getAction())) {
                    Log.i(TAG, "MainActivity.mReceiver received a clear error!");
                    tvStatus.setText(getResources().getString(R.string.radio_status_streaming_error));
                } else if(MainActivity.STOPPED_PLAYBACK_INTENT.equals(intent.getAction())) {
                    Log.i(TAG, "MainActivity.mReceiver received a stopped playback!");
                    tvStatus.setText(getResources().getString(R.string.radio_status_stopped));
                } else if(MainActivity.STARTED_PLAYBACK_INTENT.equals(intent.getAction())) {
                    Log.i(TAG, "MainActivity.mReceiver received a started playback!");
                    tvStatus.setText(getResources().getString(R.string.radio_status_playing));
                } else if(MainActivity.PREPARING_PLAYBACK_INTENT.equals(intent.getAction())) {
                    tvStatus.setText(getResources().getString(R.string.radio_status_preparing));
                } else if(MainActivity.METADATA_CHANGED.equals(intent.getAction())) {
                    String title = intent.getStringExtra("title");
                    if(title.isEmpty()) {
                        tvSongInfo.setVisibility(View.GONE);
                    } else {
                        tvSongInfo.setVisibility(View.VISIBLE);
                        tvSongInfo.setText(title);
                    }
                }
            }
        };

        // Only actions listed here reach onReceive, so a new branch above also needs its action
        // added to this filter.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.ERROR_INTENT);
        filter.addAction(MainActivity.CLEAR_ERROR_INTENT);
        filter.addAction(MainActivity.STOPPED_PLAYBACK_INTENT);
        filter.addAction(MainActivity.STARTED_PLAYBACK_INTENT);
        filter.addAction(MainActivity.PREPARING_PLAYBACK_INTENT);

        filter.addAction(MainActivity.METADATA_CHANGED);

        registerReceiver(this.receiver, filter);
    }

    /**
     * Playback starts only if a mobile or Wi-Fi network is up. The stream URL comes from a string
     * resource and is passed to the service as URL_EXTRA. Offline, an error dialog is shown and no
     * service intent is sent.
     */
    private void startPlaying() {
        if(checkConnectivity()) {
            Intent playIntent = new Intent(MainActivity.this, MediaStreamerService.class);
            playIntent.setAction(MainActivity.PLAY_INTENT);
            playIntent.putExtra(MainActivity.URL_EXTRA, getResources().getString(R.string.radio_broadcast_url));
            startService(playIntent);
        } else {
            DialogHelper.showDialog(this, "Error", "Razón: Usted no está conectado a internet", false);
        }
    }

    /**
     * Stops the service outright, then refreshes the icon, tag and status text from the service's
     * static state.
     */
    private void stopPlaying() {
        Intent stopIntent = new Intent(this, MediaStreamerService.class);
        stopService(stopIntent);

        updateStatusImage();
    }

    /**
     * Returns true if either the mobile or the Wi-Fi network is connected or still connecting.
     * getNetworkInfo returns null for a network type the device lacks, which counts as not
     * connected. Other network types are not checked, so they yield false.
     */
    private boolean checkConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if((mobileInfo != null && mobileInfo.isConnectedOrConnecting()) ||
                (wifiInfo != null && wifiInfo.isConnectedOrConnecting()))
            return true;
        else
            return false;
    }

    /**
     * Checks run in priority order: playing, then preparing, then stopped. Both playing and
     * preparing set the tag to "stop", so a tap while the stream is still loading stops it instead
     * of starting a second play request.
     */
    private void updateStatusImage() {
        if(MediaStreamerService.isPlaying()) {
            this.ivStatus.setImageResource(R.drawable.ic_stop);
            this.ivStatus.setTag("stop");
            this.tvStatus.setText(R.string.radio_status_playing);
        } else if(MediaStreamerService.isPreparing()) {
            this.ivStatus.setImageResource(R.drawable.ic_loading);
            this.ivStatus.setTag("stop");
            this.tvStatus.setText(R.string.radio_status_preparing);
        } else {
            this.ivStatus.setImageResource(R.drawable.ic_play);
            this.ivStatus.setTag("play");
            this.tvStatus.setText(R.string.radio_status_stopped);
        }
    }

    /**
     * Sets the tag to "stop" before requesting playback, so the user's next tap on the icon is
     * treated as a stop, as if they had tapped play themselves.
     */
    private void autoStart() {
        this.ivStatus.setTag("stop");
        startPlaying();
    }

    private void initializeUIElements() {
        this.ivStatus = findViewById(R.id.ivStatus);
        this.tvStatus = findViewById(R.id.tvStatus);
        this.tvSongInfo = this.findViewById(R.id.tvSongInfo);
        this.tvPoweredBy = this.findViewById(R.id.tvPoweredBy);

        ImageView ivFacebook    = this.findViewById(R.id.ivFacebook);
        ImageView ivTwitter     = this.findViewById(R.id.ivTwitter);
        ImageView ivInstagram   = this.findViewById(R.id.ivInstagram);
        RelativeLayout layoutWhatsApp = this.findViewById(R.id.layoutWhatsapp);

        // The powered-by label opens a fixed WhatsApp link, while the WhatsApp layout below builds
        // its link from the radio_mobile string resource.
        tvPoweredBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+15550100000@s.whatsapp.com")));
            }
        });

        // Each social icon opens a URL from a string resource with ACTION_VIEW; if no installed
        // app can handle it, startActivity throws ActivityNotFoundException.
        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.radio_facebook)));
                startActivity(intent);
            }
        });

        ivTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.radio_twitter)));
                startActivity(intent);
            }
        });

        ivInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.radio_instagram)));
                startActivity(intent);
            }
        });

        layoutWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone="+getString(R.string.radio_mobile)+"@s.whatsapp.com"));
                startActivity(intent);
            }
        });

        // A null tag, as on a fresh view, counts as "play". The tag is flipped before the start or
        // stop call, so the next tap goes the other way; for example, tap 1 sends play and sets
        // "stop", and tap 2 stops and sets "play".
        this.ivStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() == null || v.getTag().toString().equals("play")) {
                    v.setTag("stop");
                    startPlaying();
                } else {
                    v.setTag("play");
                    stopPlaying();
                }
            }
        });

        // Sets the initial icon and tag from the service's current state, so reopening the screen
        // while a stream is playing shows the stop icon.
        updateStatusImage();

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Everything from here down, including auto-start, sits inside one try block. An exception
        // in the seekbar setup is only printed, and it also skips autoStart.
        try {
            volumeSeekbar = findViewById(R.id.seekBar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The seekbar range matches the stream's volume steps; for example, if the maximum is
            // 15, the bar runs from 0 to 15. The progress is set before the listener is attached,
            // so this initial value does not call setStreamVolume.
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Flags 0 changes the volume without showing the system volume panel. The
                    // slider position maps one-to-one to a volume index.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });

            // Launching from the notification skips auto-start, so that path only shows the screen
            // and leaves the service's state unchanged.
            if(!this.fromNotification) {
                autoStart();
            }

        }  catch(Exception e) {
            e.printStackTrace();
        }
    }
}
