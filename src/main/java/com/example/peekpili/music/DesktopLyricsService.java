/*
 * Foreground service that builds the floating lyrics window in onCreate and keeps the window's
 * state for the listeners in app.plugin. onCreate restores font size and colour from preferences,
 * posts its own foreground notification, inflates the layout, attaches a listener to every control
 * and colour swatch, and adds the window as an overlay. The listeners read and change the state
 * through the getters and setters, persist it with savePreferences and reach Dart through the
 * ChannelCallback fields that the plugin sets after binding. refreshLyrics posts the repaint of
 * both lines to the main thread.
 */
package com.example.peekpili.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.plugin.ChannelCallback;
import app.plugin.ColorClickListener;
import app.plugin.ControlClickListener;
import app.plugin.DelayedViewAction;
import app.plugin.FontSizeClickListener;
import app.plugin.LyricsRefreshTask;
import app.plugin.ServiceBinder;

import com.example.peekpili.R;

/**
 * Foreground service that shows the floating desktop lyrics window over other apps.
 */
public class DesktopLyricsService extends Service {
    /**
     * One name serves as both the preferences file and the notification channel id.
     */
    private static final String PREFS = "desktop_lyrics";

    /**
     * Bound to the main looper, so posted refreshes run on the UI thread whatever thread calls
     * refreshLyrics.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View rootView;
    private View settingsPanel;
    private ViewGroup colorSwatches;
    private ImageView playButton;
    private ImageView favoriteButton;
    private TextView line1;
    private TextView line2;
    /**
     * Raw y of the touch that began a drag, and the window's y at that moment.
     */
    private float touchY;
    private int startY;

    private String currentLyric = "";
    private String nextLyric = "";
    /**
     * Only its parity matters to refreshLyrics.
     */
    private int lineIndex;
    private float fontSize;
    private int textColor;
    private int colorIndex;
    private boolean locked;
    private boolean settingsVisible;

    private ChannelCallback onPlayPause;
    private ChannelCallback onNext;
    private ChannelCallback onPrevious;
    private ChannelCallback onFavorite;
    private ChannelCallback onClose;

    @Override
    public void onCreate() {
        super.onCreate();
        TypedArray colors = getResources().obtainTypedArray(R.array.lyric_colors);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Clamps a stored size into 12 to 28: a stored 40 becomes 28, and with nothing stored it
        // is 20.
        fontSize = Math.max(12f, Math.min(28f, prefs.getFloat("font_size", 20f)));
        // With nothing stored the colour is the first entry of the colour array, or white if that
        // entry has none.
        textColor = prefs.getInt("text_color", colors.getColor(0, Color.WHITE));
        // An index that matches no swatch leaves every swatch dimmed in showSelectedColor.
        colorIndex = prefs.getInt("color_index", 0);

        // The channel has to exist before startForeground posts a notification on it.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                PREFS, getString(R.string.desktop_lyrics), NotificationManager.IMPORTANCE_LOW));
        // Notification id 1, apart from the music service's id 2, so the two foreground
        // notifications do not replace each other.
        startForeground(1, new Notification.Builder(this, PREFS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.desktop_lyrics))
                .build());

        rootView = LayoutInflater.from(this).inflate(R.layout.desktop_lyrics, null);
        settingsPanel = rootView.findViewById(R.id.settings_panel);
        colorSwatches = rootView.findViewById(R.id.color_swatches);
        playButton = rootView.findViewById(R.id.btn_play);
        favoriteButton = rootView.findViewById(R.id.btn_favorite);
        line1 = rootView.findViewById(R.id.tv_line1);
        line2 = rootView.findViewById(R.id.tv_line2);
        // Each control's position in this array is the action code its ControlClickListener gets:
        // lock 0, close 1, settings 2, previous 3, play 4, next 5, favorite 6.
        int[] controls = {R.id.btn_lock, R.id.btn_close, R.id.btn_settings, R.id.btn_previous, R.id.btn_play,
                R.id.btn_next, R.id.btn_favorite};
        for (int action = 0; action < controls.length; action++) {
            ImageView control = rootView.findViewById(controls[action]);
            control.setOnClickListener(new ControlClickListener(this, control, action));
        }
        // Code 0 is larger and code 1 is smaller.
        rootView.findViewById(R.id.btn_font_larger).setOnClickListener(new FontSizeClickListener(this, 0));
        rootView.findViewById(R.id.btn_font_smaller).setOnClickListener(new FontSizeClickListener(this, 1));
        // 32 dp in pixels: at a density of 2.0 each swatch is 64 px square.
        int swatchSize = (int) (32 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < colors.length(); i++) {
            int color = colors.getColor(i, Color.WHITE);
            View swatch = new View(this);
            swatch.setBackgroundColor(color);
            // Each swatch gets both its colour and its position, so a click can change textColor
            // and colorIndex together.
            swatch.setOnClickListener(new ColorClickListener(this, color, i));
            colorSwatches.addView(swatch, new LinearLayout.LayoutParams(swatchSize, swatchSize));
        }
        // Recycled only after its last use in the swatch loop; reading colors after this line is
        // not allowed.
        colors.recycle();
        // Starts hidden to match settingsVisible, which starts false.
        settingsPanel.setVisibility(View.GONE);
        showSelectedColor();

        // Full width, as tall as its content, drawn over other apps, and not focusable so key
        // input stays with the app behind it.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        // While unlocked, dragging the window moves it up and down.
        rootView.setOnTouchListener((v, event) -> {
            // While locked the touch is not consumed, so no drag starts.
            if (locked) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchY = event.getRawY();
                startY = params.y;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Moves by the finger's travel since the down event: startY 100, down at raw y 500
                // and now 560 gives y 160.
                params.y = startY + (int) (event.getRawY() - touchY);
                windowManager.updateViewLayout(rootView, params);
            }
            return true;
        });
        // Assigned before addView, so it is set before any touch can reach the listener above.
        windowManager = getSystemService(WindowManager.class);
        windowManager.addView(rootView, params);
        refreshLyrics();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // Takes the overlay off the screen before the service is gone.
        windowManager.removeView(rootView);
        super.onDestroy();
    }

    /** Even lines show the current lyric in the upper view, odd lines in the lower one. */
    public void refreshLyrics() {
        // The flag is true for even line indices; line1 and line2 are passed for the task to
        // paint.
        handler.post(new LyricsRefreshTask(lineIndex % 2 == 0, line1, this, line2));
    }

    /**
     * Writes asynchronously with apply, then redraws the swatch highlight for the possibly new
     * colorIndex.
     */
    public void savePreferences() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putFloat("font_size", fontSize)
                .putInt("text_color", textColor)
                .putInt("color_index", colorIndex)
                .apply();
        showSelectedColor();
    }

    private void showSelectedColor() {
        for (int i = 0; i < colorSwatches.getChildCount(); i++) {
            View swatch = colorSwatches.getChildAt(i);
            swatch.setSelected(i == colorIndex);
            // The selected swatch is fully opaque and the rest are at 40 percent.
            swatch.setAlpha(i == colorIndex ? 1f : 0.4f);
        }
    }

    /** Shrinks the view, then restores it 100 ms later. */
    public static void animateClick(ImageView view) {
        view.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100L).start();
        view.postDelayed(new DelayedViewAction(view, 0), 100L);
    }

    /** The text colour at two thirds of its opacity, for the other line. */
    public int getDimColor() {
        // Keeps the RGB bits and sets alpha to 0xAA, which is 170 of 255: 0xFF336699 becomes
        // 0xAA336699.
        return (textColor & 0x00FFFFFF) | 0xAA000000;
    }

    public String getCurrentLyric() {
        return currentLyric;
    }

    public void setCurrentLyric(String currentLyric) {
        this.currentLyric = currentLyric;
    }

    public String getNextLyric() {
        return nextLyric;
    }

    public void setNextLyric(String nextLyric) {
        this.nextLyric = nextLyric;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        // Stores the value only: no clamping and no saving; savePreferences persists it.
        this.fontSize = fontSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setColorIndex(int colorIndex) {
        // Stored only; savePreferences persists it and moves the highlight.
        this.colorIndex = colorIndex;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        // Read by the touch listener on each event, so a change applies from the next touch.
        this.locked = locked;
    }

    public boolean getSettingsVisible() {
        return settingsVisible;
    }

    public void setSettingsVisible(boolean settingsVisible) {
        this.settingsVisible = settingsVisible;
    }

    public View getRootView() {
        return rootView;
    }

    public View getSettingsPanel() {
        return settingsPanel;
    }

    public ImageView getPlayButton() {
        return playButton;
    }

    public ImageView getFavoriteButton() {
        return favoriteButton;
    }

    public ChannelCallback getOnPlayPause() {
        return onPlayPause;
    }

    public void setOnPlayPause(ChannelCallback onPlayPause) {
        this.onPlayPause = onPlayPause;
    }

    public ChannelCallback getOnNext() {
        return onNext;
    }

    public void setOnNext(ChannelCallback onNext) {
        this.onNext = onNext;
    }

    public ChannelCallback getOnPrevious() {
        return onPrevious;
    }

    public void setOnPrevious(ChannelCallback onPrevious) {
        this.onPrevious = onPrevious;
    }

    public ChannelCallback getOnFavorite() {
        return onFavorite;
    }

    public void setOnFavorite(ChannelCallback onFavorite) {
        this.onFavorite = onFavorite;
    }

    public ChannelCallback getOnClose() {
        return onClose;
    }

    public void setOnClose(ChannelCallback onClose) {
        this.onClose = onClose;
    }
}
