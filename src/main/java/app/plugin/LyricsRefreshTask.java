/*
 * Performs a deferred redraw of the two lyric text views. Text, colors and font size are read from
 * the lyrics service at run time. The evenLine flag, together with whether a next line exists,
 * decides which view shows which line.
 */
package app.plugin;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.example.peekpili.music.DesktopLyricsService;

/**
 * Delayed lyrics refresh task.
 */
public final class LyricsRefreshTask implements Runnable {
    /**
     * Picks which text view holds the current line; it matters only while a next line is present.
     */
    public final boolean evenLine;
    public final TextView tv1;
    public final DesktopLyricsService service;
    public final TextView tv2;

    public LyricsRefreshTask(boolean evenLine, TextView tv1, DesktopLyricsService service, TextView tv2) {
        this.evenLine = evenLine;
        this.tv1 = tv1;
        this.service = service;
        this.tv2 = tv2;
    }

    @Override
    public void run() {
        // Colors are read once, so both views in this run use one consistent pair.
        int colorPrimary = service.getTextColor();
        int colorSecondary = service.getDimColor();

        // With evenLine set, tv1 shows the current line bold at full size and tv2 shows the next
        // line dimmed and 2 smaller. Without evenLine and with a next line, the two views swap
        // roles. For example, font 20 gives 20 bold and 18 normal.
        if (evenLine) {
            String curLabel = service.getCurrentLyric();
            // An empty current line is replaced by a fixed placeholder text instead of leaving the
            // view blank.
            tv1.setText(curLabel.length() == 0 ? "\u6682\u65e0\u6b4c\u8bcd" : curLabel);
            tv1.setTextColor(colorPrimary);
            tv1.setTextSize(service.getFontSize());
            tv1.setTypeface(null, Typeface.BOLD);

            if (service.getNextLyric().length() == 0) {
                // With no next line the second view is GONE and takes no layout space.
                tv2.setVisibility(View.GONE);
            } else {
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(service.getNextLyric());
                tv2.setTextColor(colorSecondary);
                tv2.setTextSize(service.getFontSize() - 2f);
                tv2.setTypeface(null, Typeface.NORMAL);
            }
        } else if (service.getNextLyric().length() == 0) {
            // Unlike the swapped case below, tv1 keeps the current line here because there is no
            // next line to put in it.
            String curLabel = service.getCurrentLyric();
            tv1.setText(curLabel.length() == 0 ? "\u6682\u65e0\u6b4c\u8bcd" : curLabel);
            tv1.setTextColor(colorPrimary);
            tv1.setTextSize(service.getFontSize());
            tv1.setTypeface(null, Typeface.BOLD);
            tv2.setVisibility(View.GONE);
        } else {
            tv1.setText(service.getNextLyric());
            tv1.setTextColor(colorSecondary);
            tv1.setTextSize(service.getFontSize() - 2f);
            tv1.setTypeface(null, Typeface.NORMAL);

            tv2.setVisibility(View.VISIBLE);
            String curLabel = service.getCurrentLyric();
            tv2.setText(curLabel.length() == 0 ? "\u6682\u65e0\u6b4c\u8bcd" : curLabel);
            tv2.setTextColor(colorPrimary);
            tv2.setTextSize(service.getFontSize());
            tv2.setTypeface(null, Typeface.BOLD);
        }
    }
}
