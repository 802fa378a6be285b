/*
 * Handles a tap on one color choice by pushing the stored color into the lyrics service,
 * redrawing, and saving it.
 */
package app.plugin;

import android.view.View;

import com.example.peekpili.music.DesktopLyricsService;

/**
 * Click listener for color selection.
 */
public final class ColorClickListener implements View.OnClickListener {
    public final DesktopLyricsService service;
    public final int color;
    public final int index;

    public ColorClickListener(DesktopLyricsService service, int color, int index) {
        this.service = service;
        this.color = color;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // The color and its index are both set before savePreferences runs, so the save sees the
        // new choice.
        service.setTextColor(color);
        service.refreshLyrics();
        service.setColorIndex(index);
        service.savePreferences();
    }
}
