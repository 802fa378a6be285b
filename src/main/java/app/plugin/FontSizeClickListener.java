/*
 * Steps the lyrics font size by 2 on each tap, clamped to 12 through 28, then redraws and saves.
 */
package app.plugin;

import android.view.View;

import com.example.peekpili.music.DesktopLyricsService;

/**
 * Click listener for font size adjustment.
 */
public final class FontSizeClickListener implements View.OnClickListener {
    public final int mode;
    public final DesktopLyricsService service;

    public FontSizeClickListener(DesktopLyricsService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        // Mode 0 enlarges the text, any other mode shrinks it
        if (mode == 0) {
            // For example 27 grows to 28, not 29, and at 28 the size stays put.
            service.setFontSize(Math.min(28f, service.getFontSize() + 2f));
        } else {
            // 13 shrinks to 12, and 12 stays at 12.
            service.setFontSize(Math.max(12f, service.getFontSize() - 2f));
        }
        service.refreshLyrics();
        service.savePreferences();
    }
}
