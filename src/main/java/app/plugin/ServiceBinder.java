/*
 * Holds a lyrics service reference so a client that receives this binder on binding can reach the
 * service object directly.
 */
package app.plugin;

import android.os.Binder;

import com.example.peekpili.music.DesktopLyricsService;

/**
 * Binder class for service communication
 */
public final class ServiceBinder extends Binder {
    public final DesktopLyricsService service;

    public ServiceBinder(DesktopLyricsService service) {
        this.service = service;
    }
}
