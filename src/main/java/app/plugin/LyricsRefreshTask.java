package app.plugin;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.example.peekpili.music.DesktopLyricsService;

/**
 * Delayed lyrics refresh task.
 */
public final class LyricsRefreshTask implements Runnable {
    public final boolean trigger;
    public final TextView tv1;
    public final DesktopLyricsService service;
    public final TextView tv2;

    public LyricsRefreshTask(boolean highlight, TextView tv1, DesktopLyricsService service, TextView tv2) {
        this.trigger = highlight;
        this.tv1 = tv1;
        this.service = service;
        this.tv2 = tv2;
    }

    @Override
    public void run() {
        int colorPrimary = service.getTextColor();
        int colorSecondary = service.getDimColor();

        // With trigger set, tv1 shows the current line bold at full size and tv2 shows the next
        // line dimmed and 2 smaller. Without trigger and with a next line, the two views swap
        // roles. For example, font 20 gives 20 bold and 18 normal.
        if (trigger) {
            String curLabel = service.getCurrentLyric();
            TextView tvCurrent = tv1;
            // An empty current line shows a fixed placeholder text instead of blank.
            tvCurrent.setText(curLabel.length() == 0 ? "\u6682\u65e0\u6b4c\u8bcd" : curLabel);
            tvCurrent.setTextColor(colorPrimary);
            tvCurrent.setTextSize(service.getFontSize());
            tvCurrent.setTypeface(null, Typeface.BOLD);

            // An empty next line hides tv2 in every layout.
            if (service.getNextLyric().length() == 0) {
                tv2.setVisibility(View.GONE);
            } else {
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(service.getNextLyric());
                tv2.setTextColor(colorSecondary);
                tv2.setTextSize(service.getFontSize() - 2f);
                tv2.setTypeface(null, Typeface.NORMAL);
            }
        } else if (service.getNextLyric().length() == 0) {
            String curLabel = service.getCurrentLyric();
            TextView tvCurrent = tv1;
            tvCurrent.setText(curLabel.length() == 0 ? "\u6682\u65e0\u6b4c\u8bcd" : curLabel);
            tvCurrent.setTextColor(colorPrimary);
            tvCurrent.setTextSize(service.getFontSize());
            tvCurrent.setTypeface(null, Typeface.BOLD);
            tv2.setVisibility(View.GONE);
        } else {
            tv1.setText(service.getNextLyric());
            tv1.setTextColor(colorSecondary);
            tv1.setTextSize(service.getFontSize() - 2f);
            tv1.setTypeface(null, Typeface.NORMAL);

            tv2.setVisibility(View.VISIBLE);
            String curLabel2 = service.getCurrentLyric();
            TextView tvCurrent2 = tv2;
            tvCurrent2.setText(curLabel2.length() == 0 ? "\u6682\u65e0\u6b4c\u8bcd" : curLabel2);
            tvCurrent2.setTextColor(colorPrimary);
            tvCurrent2.setTextSize(service.getFontSize());
            tvCurrent2.setTypeface(null, Typeface.BOLD);
        }
    }
}
