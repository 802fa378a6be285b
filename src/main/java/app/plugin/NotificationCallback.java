/*
 * Wraps one numeric action code as a no-argument callback. When invoked, it logs a debug line and
 * calls the matching Dart method on the plugin's channel with no arguments and no reply handler. A
 * failed call is caught and logged instead of thrown, and each branch returns Unit.
 */
package app.plugin;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.example.peekpili.util.LogHelper;

/**
 * Forwards a media notification action to Dart.
 */
public final class NotificationCallback implements Function0<Unit> {
    /**
     * Codes: 0 play, 1 pause, 2 next, 3 previous, 4 stop, 5 favorite, any other show lyrics; next
     * and previous are numbered the other way round from ChannelCallback.
     */
    public final int action;
    /**
     * The channel is read through this plugin at each call, so a channel set after construction is
     * the one used.
     */
    public final MusicNotificationPlugin plugin;

    public NotificationCallback(MusicNotificationPlugin plugin, int action) {
        this.action = action;
        this.plugin = plugin;
    }

    @Override
    public final Unit invoke() {
        switch (action) {
            case 0:
                Log.d("MusicNotificationPlugin", "onPlayCallback triggered, invoking Dart onPlay");
                // The catch covers any Exception, including a NullPointerException when the
                // plugin's channel is still null, so the invoking code never sees the failure.
                try {
                    plugin.channel.invokeMethod("onPlay", null, null);
                } catch (Exception e) {
                    // Only the exception message is logged, and it can be null; the stack trace is
                    // not passed on.
                    LogHelper.logError("Error invoking onPlay: ", e.getMessage(), "MusicNotificationPlugin");
                }
                return Unit.INSTANCE;
            case 1:
                Log.d("MusicNotificationPlugin", "onPauseCallback triggered, invoking Dart onPause");
                try {
                    plugin.channel.invokeMethod("onPause", null, null);
                } catch (Exception e) {
                    LogHelper.logError("Error invoking onPause: ", e.getMessage(), "MusicNotificationPlugin");
                }
                return Unit.INSTANCE;
            case 2:
                Log.d("MusicNotificationPlugin", "onNextCallback triggered, invoking Dart onNext");
                try {
                    plugin.channel.invokeMethod("onNext", null, null);
                } catch (Exception e) {
                    LogHelper.logError("Error invoking onNext: ", e.getMessage(), "MusicNotificationPlugin");
                }
                return Unit.INSTANCE;
            case 3:
                Log.d("MusicNotificationPlugin", "onPreviousCallback triggered, invoking Dart onPrevious");
                try {
                    plugin.channel.invokeMethod("onPrevious", null, null);
                } catch (Exception e) {
                    LogHelper.logError("Error invoking onPrevious: ", e.getMessage(), "MusicNotificationPlugin");
                }
                return Unit.INSTANCE;
            case 4:
                Log.d("MusicNotificationPlugin", "onStopCallback triggered, invoking Dart onStop");
                try {
                    plugin.channel.invokeMethod("onStop", null, null);
                } catch (Exception e) {
                    LogHelper.logError("Error invoking onStop: ", e.getMessage(), "MusicNotificationPlugin");
                }
                return Unit.INSTANCE;
            case 5:
                Log.d("MusicNotificationPlugin", "onFavoriteCallback triggered");
                try {
                    plugin.channel.invokeMethod("onFavorite", null, null);
                } catch (Exception e) {
                    LogHelper.logError("Error invoking onFavorite: ", e.getMessage(), "MusicNotificationPlugin");
                }
                return Unit.INSTANCE;
            // Any unlisted code, for example 6 or -1, lands here and asks Dart to show lyrics.
            default:
                Log.d("MusicNotificationPlugin", "onShowLyricsCallback triggered");
                try {
                    plugin.channel.invokeMethod("onShowLyrics", null, null);
                } catch (Exception e) {
                    LogHelper.logError("Error invoking onShowLyrics: ", e.getMessage(), "MusicNotificationPlugin");
                }
                return Unit.INSTANCE;
        }
    }
}
