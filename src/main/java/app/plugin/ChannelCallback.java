/*
 * Wraps one numeric action code so Kotlin code can hold it as a no-argument callback; each
 * invocation calls one Dart method on the owning plugin's channel with no arguments and no reply
 * handler, then returns Unit.
 */
package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Forwards a control action of the desktop lyrics window to Dart.
 */
public final class ChannelCallback implements Function0<Unit> {
    /**
     * Chooses the method: 0 play/pause, 1 next, 2 previous, 3 favorite, and any other value, for
     * example 4 or -1, close.
     */
    public final int action;
    public final DesktopLyricsPlugin plugin;

    public ChannelCallback(DesktopLyricsPlugin plugin, int action) {
        this.action = action;
        this.plugin = plugin;
    }

    @Override
    public final Unit invoke() {
        // The channel is read from the plugin at each call rather than captured at construction.
        MethodChannel channel = plugin.channel;
        switch (action) {
            case 0:
                channel.invokeMethod("onPlayPause", null, null);
                break;
            case 1:
                channel.invokeMethod("onNext", null, null);
                break;
            case 2:
                channel.invokeMethod("onPrevious", null, null);
                break;
            case 3:
                channel.invokeMethod("onFavorite", null, null);
                break;
            default:
                channel.invokeMethod("onClose", null, null);
                break;
        }
        return Unit.INSTANCE;
    }
}
