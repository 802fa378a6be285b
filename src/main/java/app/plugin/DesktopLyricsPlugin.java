/*
 * Serves the desktop lyrics method channel: onMethodCall routes each Dart call by name to a helper
 * that starts or stops the overlay service, pushes lyric text or button states into it, or checks
 * and requests the draw-over-apps permission. The context, service reference, bound flag and
 * connection are shared state. Helpers that touch the service read it into a local and skip the
 * update when it is null. Unknown or null method names get notImplemented.
 */
package app.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;

import com.example.peekpili.R;
import com.example.peekpili.music.DesktopLyricsService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DesktopLyricsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Channel name both sides must use; a Dart channel with a different name never reaches this
     * handler.
     */
    private static final String CHANNEL = "com.example.peekpili/desktop_lyrics";
    private static final String TAG = "DesktopLyricsPlugin";

    public MethodChannel channel;
    public Context context;
    public DesktopLyricsService service;
    /**
     * Guards unbinding: unbindService is called only while this is true, and each unbind clears
     * it.
     */
    public boolean bound;
    /**
     * The same instance is passed to bindService and unbindService, as Android requires for
     * matching a binding.
     */
    public final ServiceConnectionHandler connection = new ServiceConnectionHandler(this, 0);

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();

        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Unregistering first stops further Dart calls from arriving while the service is torn
        // down.
        channel.setMethodCallHandler(null);
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // The service is stopped even when no binding is recorded, so a started service does not
        // outlive the engine.
        context.stopService(new Intent(context, DesktopLyricsService.class));
        // With context null, later startService, stopService, checkPermission and
        // requestPermission calls reply without touching Android.
        context = null;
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
                stopService(result);
                break;

            case "updateLyrics":
                updateLyrics(call, result);
                break;

            case "updatePlayState":
                updatePlayState(call, result);
                break;

            case "checkPermission":
                checkPermission(result);
                break;

            case "requestPermission":
                requestPermission(result);
                break;

            case "updateFavoriteState":
                updateFavoriteState(call, result);
                break;

            default:
                result.notImplemented();
                break;
        }
    }

    private void startService(MethodChannel.Result result) {
        Context ctx = context;
        if (ctx == null) {
            result.success(null);
            return;
        }

        // Check permission first
        boolean hasPermission = Settings.canDrawOverlays(ctx);

        // Without the overlay permission the call still replies success with null, so Dart learns
        // of a refusal only through checkPermission.
        if (!hasPermission) {
            Log.w(TAG, "No overlay permission");
            result.success(null);
            return;
        }

        Intent intent = new Intent(ctx, DesktopLyricsService.class);

        // From Android 8.0 (API 26) this start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }

        // Bind to service
        ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        Log.d(TAG, "Service started");
        // Replies as soon as the start and bind requests are issued, before the connection reports
        // back.
        result.success(null);
    }

    private void stopService(MethodChannel.Result result) {
        Context ctx = context;
        if (ctx == null) {
            result.success(null);
            return;
        }

        if (bound) {
            ctx.unbindService(connection);
            bound = false;
        }

        Intent intent = new Intent(ctx, DesktopLyricsService.class);
        ctx.stopService(intent);
        // Clearing the reference makes later lyric and button updates skip quietly until a service
        // is set again.
        service = null;

        Log.d(TAG, "Service stopped");
        result.success(null);
    }

    private void updateLyrics(final MethodCall call, MethodChannel.Result result) {
        String currentLyric = call.argument("current");
        if (currentLyric == null) {
            currentLyric = "";
        }
        String nextLyric = call.argument("next");
        if (nextLyric == null) {
            nextLyric = "";
        }
        Integer lineIndex = call.argument("lineIndex");
        if (lineIndex == null) {
            lineIndex = 0;
        }

        DesktopLyricsService svc = service;
        if (svc != null) {
            // Redraws only when something changed: a repeat call with the same two lines and index
            // 3 leaves the view alone, while a new index by itself triggers the setters and
            // refreshLyrics.
            if (!currentLyric.equals(svc.getCurrentLyric())
                    || !nextLyric.equals(svc.getNextLyric())
                    || svc.getLineIndex() != lineIndex) {
                svc.setCurrentLyric(currentLyric);
                svc.setNextLyric(nextLyric);
                svc.setLineIndex(lineIndex);
                svc.refreshLyrics();
            }
        }

        result.success(null);
    }

    private void updatePlayState(final MethodCall call, MethodChannel.Result result) {
        Boolean isPlaying = call.argument("isPlaying");
        if (isPlaying == null) {
            isPlaying = false;
        }

        DesktopLyricsService svc = service;
        if (svc != null) {
            ImageView playButton = svc.getPlayButton();
            if (playButton != null) {
                // A playing state shows the pause icon; a paused or missing state shows the play
                // icon.
                playButton.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
            }
        }

        result.success(null);
    }

    private void checkPermission(MethodChannel.Result result) {
        Context ctx = context;
        boolean hasPermission = false;
        if (ctx != null) {
            hasPermission = Settings.canDrawOverlays(ctx);
        }
        // Replies false when no context is held, the same as a denied permission.
        result.success(hasPermission);
    }

    private void requestPermission(MethodChannel.Result result) {
        Context ctx = context;
        if (ctx != null) {
            if (!Settings.canDrawOverlays(ctx)) {
                // Opens the system overlay settings page for this app's own package, and only if
                // the permission is not yet granted.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + ctx.getPackageName()));
                // The application context is not an activity, so starting an activity from it
                // needs NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }
        result.success(null);
    }

    private void updateFavoriteState(final MethodCall call, MethodChannel.Result result) {
        Boolean isFavorite = call.argument("isFavorite");
        if (isFavorite == null) {
            isFavorite = false;
        }

        DesktopLyricsService svc = service;
        if (svc != null) {
            ImageView favoriteButton = svc.getFavoriteButton();
            if (favoriteButton != null) {
                // A missing isFavorite counts as false and shows the outlined icon.
                favoriteButton.setImageResource(isFavorite ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
            }
        }

        result.success(null);
    }
}
