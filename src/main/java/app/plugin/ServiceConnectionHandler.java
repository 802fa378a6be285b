/*
 * Connects a bound service to the plugin that asked for it, choosing casts and callbacks by kind.
 * On connect it unwraps the service from its binder, stores it in the plugin, marks the plugin
 * bound and installs one callback per control, each tagged with the code that tells the callback
 * which action it stands for. On disconnect it clears the plugin's service and bound flag.
 */
package app.plugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.example.peekpili.music.DesktopLyricsService;
import com.example.peekpili.music.MusicNotificationService;

/**
 * Hands the bound service to its plugin (kind 0 DesktopLyricsPlugin, 1 MusicNotificationPlugin)
 * with the callbacks that forward its actions to Dart.
 */
public final class ServiceConnectionHandler implements ServiceConnection {
    /**
     * Cast to the plugin class for kind on each callback, so it must match kind.
     */
    public final Object plugin;
    /**
     * Any value other than 0 is treated as the music notification plugin.
     */
    public final int kind;

    public ServiceConnectionHandler(Object plugin, int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (kind == 0) {
            DesktopLyricsPlugin p = (DesktopLyricsPlugin) plugin;
            // The desktop lyrics service hands itself out through a ServiceBinder's service field.
            DesktopLyricsService svc = ((ServiceBinder) binder).service;
            p.service = svc;
            p.bound = true;
            // Codes follow setter order: 0 play/pause, 1 next, 2 previous, 3 favorite, 4 close.
            svc.setOnPlayPause(new ChannelCallback(p, 0));
            svc.setOnNext(new ChannelCallback(p, 1));
            svc.setOnPrevious(new ChannelCallback(p, 2));
            svc.setOnFavorite(new ChannelCallback(p, 3));
            svc.setOnClose(new ChannelCallback(p, 4));
        } else {
            MusicNotificationPlugin p = (MusicNotificationPlugin) plugin;
            // The music service binds through its own LocalBinder instead of ServiceBinder.
            MusicNotificationService svc = ((MusicNotificationService.LocalBinder) binder).getService();
            p.service = svc;
            p.bound = true;
            // Codes 0 to 6 here match the indices of MusicNotificationService.ACTIONS, so a
            // notification action and its callback share one number.
            svc.setOnPlay(new NotificationCallback(p, 0));
            svc.setOnPause(new NotificationCallback(p, 1));
            svc.setOnNext(new NotificationCallback(p, 2));
            svc.setOnPrevious(new NotificationCallback(p, 3));
            svc.setOnStop(new NotificationCallback(p, 4));
            svc.setOnFavorite(new NotificationCallback(p, 5));
            svc.setOnShowLyrics(new NotificationCallback(p, 6));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (kind == 0) {
            ((DesktopLyricsPlugin) plugin).service = null;
            ((DesktopLyricsPlugin) plugin).bound = false;
        } else {
            ((MusicNotificationPlugin) plugin).service = null;
            ((MusicNotificationPlugin) plugin).bound = false;
        }
    }
}
