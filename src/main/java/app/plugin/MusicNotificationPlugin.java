/*
 * Serves the music notification method channel by forwarding Dart playback, metadata, favorite and
 * lyrics states into a bound notification service. Starting the service both starts and binds it,
 * guarded by the bound flag. Stopping, whether from Dart or on detach, unbinds, clears the service
 * reference and stops the service. Each update helper reads the service into a local, applies its
 * change only when one is present, and replies true either way, so Dart cannot tell whether an
 * update landed.
 */
package app.plugin;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.example.peekpili.music.ArtworkLoader;
import com.example.peekpili.music.MusicNotificationService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class MusicNotificationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String CHANNEL = "com.example.peekpili/music_notification";
    private static final String TAG = "MusicNotificationPlugin";

    public MethodChannel channel;
    public Context context;
    public MusicNotificationService service;
    public boolean bound;
    /**
     * Built with this plugin and the value 1; the same instance must be passed to bindService and
     * unbindService.
     */
    public final ServiceConnectionHandler connection = new ServiceConnectionHandler(this, 1);

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();

        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Shares the stop path with the Dart stopService call, so detaching does nothing if no
        // binding is recorded.
        stopBoundService();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }

        switch (method) {
            case "startService":
                startService(result);
                break;

            case "stopService":
                stopBoundService();
                // Replies true even when nothing was bound.
                result.success(true);
                break;

            case "setBuffering":
                // Read as Number because the Flutter codec delivers Dart ints as Integer or Long
                // depending on size; longValue covers both, and a missing position becomes 0.
                Number position = call.argument("position");
                if (position == null) {
                    position = 0L;
                }
                MusicNotificationService svc = service;
                if (svc != null) {
                    // Buffering is reported with the supplied position; without a service the call
                    // is a no-op that still replies true.
                    svc.setPlaybackState(PlaybackStateCompat.STATE_BUFFERING, position.longValue());
                }
                result.success(true);
                break;

            case "updatePlaybackState":
                updatePlaybackState(call, result);
                break;

            case "updateFavoriteState":
                updateFavoriteState(call, result);
                break;

            case "updateLyricsState":
                updateLyricsState(call, result);
                break;

            case "updateMetadata":
                updateMetadata(call, result);
                break;

            default:
                result.notImplemented();
                break;
        }
    }

    private void startService(MethodChannel.Result result) {
        // Repeated start calls while bound skip both the start and the bind, so only one
        // connection is made.
        if (!bound) {
            Log.d(TAG, "Starting and binding service");
            Intent intent = new Intent(context, MusicNotificationService.class);
            // A plainly started service keeps running on its own, apart from the binding that
            // follows.
            context.startService(intent);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        result.success(true);
    }

    private void stopBoundService() {
        // Unbinding alone would leave the started service running, which is why stopService
        // follows it.
        if (bound) {
            Log.d(TAG, "Unbinding and stopping service");
            context.unbindService(connection);
            bound = false;
            service = null;
            Intent intent = new Intent(context, MusicNotificationService.class);
            context.stopService(intent);
        }
    }

    private void updateMetadata(final MethodCall call, MethodChannel.Result result) {
        String title = call.argument("title");
        if (title == null) {
            title = "";
        }
        String artist = call.argument("artist");
        if (artist == null) {
            artist = "";
        }
        String album = call.argument("album");
        if (album == null) {
            album = "";
        }
        String artworkUrl = call.argument("artworkUrl");
        if (artworkUrl == null) {
            artworkUrl = "";
        }
        Number duration = call.argument("duration");
        if (duration == null) {
            duration = 0L;
        }
        // Duration arrives in milliseconds as Integer or Long; a missing value becomes 0.
        long durationMs = duration.longValue();

        MusicNotificationService svc = service;
        if (svc != null) {
            // Title, artist and duration are also stored on the service itself, separately from
            // the session metadata built next.
            svc.setTitle(title);
            svc.setArtist(artist);
            svc.setDuration(durationMs);
            Log.d("MusicNotification",
                    "updateMetadata: " + title + " - " + artist + ", duration=" + durationMs + " ms");
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
            // Artwork is fetched only for a non-empty URL, by a coroutine in the service scope
            // that receives the same builder.
            if (artworkUrl.length() > 0) {
                BuildersKt.launch(svc.getServiceScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new ArtworkLoader(svc, artworkUrl, builder, null));
            }
            // The metadata is built right after the launch, without waiting for the loader, so
            // what is set here is whatever the builder holds at this moment.
            svc.getMediaSession().setMetadata(builder.build());
            // Rebuilds the notification after the session metadata changes.
            svc.updateNotification();
        }

        result.success(true);
    }

    private void updatePlaybackState(final MethodCall call, MethodChannel.Result result) {
        Boolean isPlaying = call.argument("isPlaying");
        if (isPlaying == null) {
            isPlaying = false;
        }
        Number position = call.argument("position");
        if (position == null) {
            position = 0L;
        }

        // A missing isPlaying maps to STATE_PAUSED.
        int state = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

        MusicNotificationService svc = service;
        if (svc != null) {
            svc.setPlaybackState(state, position.longValue());
        }

        result.success(true);
    }

    private void updateLyricsState(final MethodCall call, MethodChannel.Result result) {
        Boolean isShowing = call.argument("isShowing");
        if (isShowing == null) {
            isShowing = false;
        }

        MusicNotificationService svc = service;
        if (svc != null) {
            // The flag is stored before updateNotification, so the rebuilt notification reads the
            // new value.
            svc.setLyricsShowing(isShowing);
            Log.d("MusicNotification", "updateLyricsState: " + isShowing);
            svc.updateNotification();
        }

        result.success(true);
    }

    private void updateFavoriteState(final MethodCall call, MethodChannel.Result result) {
        Boolean isFavorite = call.argument("isFavorite");
        if (isFavorite == null) {
            isFavorite = false;
        }

        MusicNotificationService svc = service;
        if (svc != null) {
            svc.setFavorite(isFavorite);
            Log.d("MusicNotification", "updateFavoriteState: " + isFavorite);
            svc.updateNotification();
        }

        result.success(true);
    }
}
