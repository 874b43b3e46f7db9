/*
 * Playback runs one way through the service: onStartCommand hands a PLAY_INTENT to play, which
 * takes audio focus, prepares a MediaPlayer asynchronously and starts a separate metadata reader
 * thread; onPrepared then starts audio and moves the service to the foreground. Every way out
 * (errors, focus loss, destruction) funnels into stopPlayback, which tears everything down once,
 * guarded by the mediaPlayer null check. The static playing and preparing flags mirror that
 * lifecycle for callers that cannot bind, since onBind returns null. Each state change is also
 * sent as a broadcast, and the order of the stopped and error broadcasts is deliberate.
 */
package radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import com.pririlia.lagauchitafm1005.MainActivity;
import com.pririlia.lagauchitafm1005.R;

/**
 * Streams the station for MainActivity: plays the URL of a PLAY_INTENT, in the foreground while it
 * plays, reads the song's name from the stream's ICY metadata, and broadcasts each change.
 */
public class MediaStreamerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MediaStreamer";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static so other components can query state without binding; they describe the one running
     * instance and stopPlayback always resets both.
     */
    private static boolean playing = false;
    private static boolean preparing = false;

    /**
     * Non-null from play until stopPlayback; onStartCommand treats it as the busy marker, and
     * stopPlayback treats null as already torn down.
     */
    private MediaPlayer mediaPlayer = null;
    private AudioManager audioManager = null;
    private Thread metadataReader = null;

    public static boolean isPlaying() {
        return playing;
    }

    public static boolean isPreparing() {
        return preparing;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A play request while the station already plays or buffers starts nothing new.
        if(intent != null && MainActivity.PLAY_INTENT.equals(intent.getAction()) && mediaPlayer == null) {
            play(intent.getStringExtra(MainActivity.URL_EXTRA));
        }
        // Not sticky, so a killed service is not recreated to resume the stream on its own.
        return START_NOT_STICKY;
    }

    private void play(final String url) {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested before any player exists, so on denial sendError's stopPlayback
        // returns at its null check and no stopped broadcast is sent, only the error.
        if(audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            sendError(0);
            return;
        }
        // Clears any earlier error text before a new attempt starts.
        sendBroadcast(new Intent(MainActivity.CLEAR_ERROR_INTENT));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(url);
        } catch(IOException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot open " + url, e);
            // The player is already set here, so sendError's stopPlayback releases it and gives
            // the focus back.
            sendError(1);
            return;
        }
        // Set before prepareAsync so isPreparing is true for the whole buffering phase; onPrepared
        // clears it.
        preparing = true;
        mediaPlayer.prepareAsync();
        sendBroadcast(new Intent(MainActivity.PREPARING_PLAYBACK_INTENT));

        // The reader opens its own connection in parallel with the player, off the main thread
        // because it does blocking network reads.
        metadataReader = new Thread(new Runnable() {
            @Override
            public void run() {
                readMetadata(url);
            }
        });
        metadataReader.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        preparing = false;
        playing = true;
        // The service goes foreground only once audio really plays; stopForeground(true) in
        // stopPlayback removes the notification again.
        startForeground(NOTIFICATION_ID, buildNotification());
        sendBroadcast(new Intent(MainActivity.STARTED_PLAYBACK_INTENT));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error " + what + ", " + extra);
        sendError(1);
        // Returning true marks the error as handled, so MediaPlayer does not go on to report
        // completion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only permanent loss stops the service; transient losses and ducking are ignored and
        // playback continues.
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Safe to reach after sendError has already stopped playback, because stopPlayback does
        // nothing once mediaPlayer is null.
        stopPlayback();
    }

    /**
     * 0: audio focus denied, 1: media player error. Playback stops first, so the stopped broadcast
     * comes before the error's and the error text stays on the screen.
     */
    private void sendError(int faultyOrigin) {
        stopPlayback();
        Intent error = new Intent(MainActivity.ERROR_INTENT);
        error.putExtra(MainActivity.ERROR_EXTRA, faultyOrigin);
        sendBroadcast(error);
        stopSelf();
    }

    private void stopPlayback() {
        if(mediaPlayer == null) {
            return;
        }
        if(metadataReader != null) {
            // The reader sees the interrupt only when it next checks the flag at the top of its
            // loop.
            metadataReader.interrupt();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        playing = false;
        preparing = false;
        sendBroadcast(new Intent(MainActivity.STOPPED_PLAYBACK_INTENT));
    }

    private Notification buildNotification() {
        // Channels exist only from API 26; re-creating the same channel ID on every start does not
        // add a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity.class);
        // As the tests check, MainActivity opened with this extra starts no new playback service.
        open.putExtra("from_notification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.radio_status_playing))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    /**
     * Reads the stream's ICY metadata until the service stops: after every icy-metaint bytes of
     * audio comes a length byte (times 16) and that many bytes of text such as
     * StreamTitle='Artist - Title';. Each new StreamTitle is broadcast as METADATA_CHANGED.
     */
    private void readMetadata(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // A missing header yields 0, meaning the server sends no inline metadata, so the
            // reader ends without touching the stream.
            int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
            if(metaInterval <= 0) {
                return;
            }
            DataInputStream stream = new DataInputStream(connection.getInputStream());
            byte[] audio = new byte[metaInterval];
            // Sized for the largest block: the length byte is at most 255, times 16 gives 4080
            // bytes.
            byte[] metadata = new byte[255 * 16];
            String lastTitle = null;
            while(!Thread.currentThread().isInterrupted()) {
                stream.readFully(audio);
                // For example, a length byte of 2 means 32 bytes of text follow, and 0 means no
                // text in this block.
                int length = stream.readUnsignedByte() * 16;
                stream.readFully(metadata, 0, length);
                String text = new String(metadata, 0, length, "UTF-8");
                int start = text.indexOf("StreamTitle='");
                // When start is -1 this search runs from 0, but the check below rejects the block
                // either way.
                int end = text.indexOf("';", start);
                if(start < 0 || end < 0) {
                    // A block without a title keeps the last one shown.
                    continue;
                }
                String streamTitle = text.substring(start + "StreamTitle='".length(), end);
                // Only changes are broadcast, so repeated blocks with the same title send nothing.
                if(!streamTitle.equals(lastTitle)) {
                    lastTitle = streamTitle;
                    int dash = streamTitle.indexOf(" - ");
                    Intent changed = new Intent(MainActivity.METADATA_CHANGED);
                    // Keeps the part after the first " - ": "Artist - Song" has the dash at 6, so
                    // substring(9) gives "Song". A title without a dash is sent whole, and an
                    // empty title is sent as empty.
                    changed.putExtra("title", dash < 0 ? streamTitle : streamTitle.substring(dash + 3));
                    sendBroadcast(changed);
                }
            }
        } catch(IOException e) {
            // Any I/O failure, including end of stream, ends the reader quietly while audio
            // playback goes on.
            Log.w(TAG, "Stream metadata not read", e);
        }
    }
}
