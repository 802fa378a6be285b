/*
 * Foreground service that holds the media session and the playback notification, and passes user
 * commands on to the plugin. Commands come from two sources: media-session callbacks and
 * notification taps, which come back as start commands whose action is one of ACTIONS; both reach
 * fire with a code from 0 to 6. Playback state and track details are set from outside;
 * setPlaybackState reposts the notification itself, while the plain setters need a later
 * updateNotification. onDestroy releases the session, cancels the coroutine scope and removes the
 * notification.
 */
package com.example.peekpili.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import app.plugin.NotificationCallback;

import com.example.peekpili.R;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Foreground service that owns the media session and posts the media notification. Its actions
 * and the session's commands go to the callbacks that the plugin sets.
 */
public class MusicNotificationService extends Service {
    private static final String CHANNEL_ID = "music_playback";
    /**
     * Also the foreground id, so reposts with this id replace the foreground notification instead
     * of adding a second one.
     */
    private static final int NOTIFICATION_ID = 2;
    /** Intent actions of the notification, by callback code: 0 play ... 6 show lyrics. */
    public static final String[] ACTIONS = {"play", "pause", "next", "previous", "stop", "favorite", "show_lyrics"};

    /** Hands this service to a client in the same process. */
    public final class LocalBinder extends Binder {
        /**
         * Returns this same service object, so the client calls its methods directly.
         */
        public MusicNotificationService getService() {
            return MusicNotificationService.this;
        }
    }

    /**
     * Runs on the IO dispatcher under a SupervisorJob, so one failing child does not cancel the
     * others; onDestroy cancels the whole scope.
     */
    private final CoroutineScope serviceScope =
            CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));
    /**
     * Indexed by callback code; an entry stays null until the plugin sets it.
     */
    private final NotificationCallback[] callbacks = new NotificationCallback[ACTIONS.length];
    private MediaSessionCompat mediaSession;
    private String title = "";
    private String artist = "";
    private long duration;
    private int playbackState = PlaybackStateCompat.STATE_NONE;
    private boolean favorite;
    private boolean lyricsShowing;
    /**
     * Volatile so a bitmap stored on another thread is seen by the next notification build.
     */
    private volatile Bitmap artwork;

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.music_playback), NotificationManager.IMPORTANCE_LOW));
        mediaSession = new MediaSessionCompat(this, "MusicNotificationService");
        // The session maps only five commands, codes 0 to 4; favorite and show lyrics come only
        // from the notification.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                fire(0);
            }

            @Override
            public void onPause() {
                fire(1);
            }

            @Override
            public void onSkipToNext() {
                fire(2);
            }

            @Override
            public void onSkipToPrevious() {
                fire(3);
            }

            @Override
            public void onStop() {
                fire(4);
            }
        });
        mediaSession.setActive(true);
        // The first notification is built from the initial empty title and STATE_NONE, so it shows
        // the play action.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action outside ACTIONS fires nothing; the names are distinct, so at
        // most one code fires.
        String action = intent != null ? intent.getAction() : null;
        for (int code = 0; code < ACTIONS.length; code++) {
            if (ACTIONS[code].equals(action)) {
                fire(code);
            }
        }
        // The service is not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    /**
     * Commands that arrive before the plugin has bound and set its callbacks are dropped.
     */
    private void fire(int code) {
        NotificationCallback callback = callbacks[code];
        if (callback != null) {
            callback.invoke();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        // The session is released and the scope cancelled before the notification is removed and
        // the service ends.
        mediaSession.release();
        CoroutineScopeKt.cancel(serviceScope, null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public void setPlaybackState(int state, long position) {
        playbackState = state;
        // Always advertises play, pause, next, previous and stop; the speed is 1 only while
        // playing, so controllers advance the position only in that state.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_STOP)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f)
                .build());
        updateNotification();
    }

    public void updateNotification() {
        // Posting under the same id replaces the shown notification.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        // While playing the second action is pause with code 1, otherwise play with code 0.
        boolean playing = playbackState == PlaybackStateCompat.STATE_PLAYING;
        // Actions go previous, play/pause, next, favorite, lyrics, so compact indices 0, 1 and 2
        // show previous, play/pause and next.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(artwork)
                .setOnlyAlertOnce(true)
                .addAction(action(R.drawable.ic_previous, R.string.previous, 3))
                .addAction(playing ? action(R.drawable.ic_pause, R.string.pause, 1)
                        : action(R.drawable.ic_play, R.string.play, 0))
                .addAction(action(R.drawable.ic_next, R.string.next, 2))
                .addAction(action(favorite ? R.drawable.ic_favorite : R.drawable.ic_favorite_border, R.string.favorite, 5))
                .addAction(action(lyricsShowing ? R.drawable.ic_lyrics_on : R.drawable.ic_lyrics_off, R.string.lyrics, 6))
                .setStyle(new MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    private NotificationCompat.Action action(int icon, int label, int code) {
        // Aims back at this service, so a tap arrives in onStartCommand with the action name for
        // code.
        Intent intent = new Intent(this, MusicNotificationService.class).setAction(ACTIONS[code]);
        // The code doubles as the request code, giving each action its own PendingIntent; it is
        // immutable, so its intent cannot be changed by whoever sends it.
        return new NotificationCompat.Action(icon, getString(label),
                PendingIntent.getService(this, code, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    public CoroutineScope getServiceScope() {
        return serviceScope;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public void setTitle(String title) {
        // The track fields and flags are only stored; the notification changes on the next
        // updateNotification or setPlaybackState.
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setLyricsShowing(boolean lyricsShowing) {
        this.lyricsShowing = lyricsShowing;
    }

    public void setArtwork(Bitmap artwork) {
        this.artwork = artwork;
    }

    public void setOnPlay(NotificationCallback callback) {
        callbacks[0] = callback;
    }

    public void setOnPause(NotificationCallback callback) {
        callbacks[1] = callback;
    }

    public void setOnNext(NotificationCallback callback) {
        callbacks[2] = callback;
    }

    public void setOnPrevious(NotificationCallback callback) {
        callbacks[3] = callback;
    }

    public void setOnStop(NotificationCallback callback) {
        callbacks[4] = callback;
    }

    public void setOnFavorite(NotificationCallback callback) {
        callbacks[5] = callback;
    }

    public void setOnShowLyrics(NotificationCallback callback) {
        callbacks[6] = callback;
    }
}
