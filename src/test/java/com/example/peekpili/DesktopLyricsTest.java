/*
 * Exercises the desktop lyrics channel end to end under Robolectric. Each test sends method calls
 * through AndroidHost as Dart would, then inspects the floating window, the service, the icons the
 * host reports and the calls recorded on their way back to Dart. Replies come back as strings such
 * as "success true" or "notImplemented", so assertions compare whole strings. Most tests begin
 * with start(), which grants the overlay permission first, because without it startService opens
 * no window.
 */
package com.example.peekpili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.plugin.DelayedViewAction;

import com.example.peekpili.music.DesktopLyricsService;

import host.AndroidHost;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class DesktopLyricsTest {
    private final AndroidHost host = new AndroidHost();

    /**
     * Sends one call on the desktop_lyrics channel and returns the host's text form of the reply.
     */
    private String lyrics(String method, Map<String, Object> arguments) {
        return host.call("desktop_lyrics", method, arguments);
    }

    private DesktopLyricsService start() {
        // The overlay permission must be granted before startService. Otherwise the service starts
        // but shows no lyrics window, as the permission test shows.
        ShadowSettings.setCanDrawOverlays(true);
        lyrics("startService", null);
        return host.service(DesktopLyricsService.class);
    }

    /**
     * Summarises the upper line's text and size, then the lower line's. The lower line becomes
     * "gone" when it is not visible, so a test can assert that an empty next line hides it.
     */
    private String lines() {
        TextView upper = host.lyricsWindow().findViewById(R.id.tv_line1);
        TextView lower = host.lyricsWindow().findViewById(R.id.tv_line2);
        return upper.getText() + " " + upper.getTextSize() + " / "
                + (lower.getVisibility() == View.VISIBLE ? lower.getText() + " " + lower.getTextSize() : "gone");
    }

    @Test
    public void startAnswersUnknownMethodsAsNotImplemented() {
        assertEquals("notImplemented", lyrics("seek", null));
        assertEquals("notImplemented", host.call("music_notification", "seek", null));
    }

    @Test
    public void permissionGatesTheWindowUntilStopService() {
        // Without the permission, startService still replies success but opens no window, and
        // checkPermission reports false.
        assertEquals("success null", lyrics("startService", null));
        assertNull(host.lyricsWindow());
        assertEquals("success false", lyrics("checkPermission", null));
        // While the permission is missing, requestPermission opens the overlay settings screen for
        // this package.
        lyrics("requestPermission", null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.example.peekpili",
                intent.getAction() + " " + intent.getDataString());
        start();
        assertEquals("success true", lyrics("checkPermission", null));
        // Once the permission is granted, requestPermission starts no activity.
        lyrics("requestPermission", null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        lyrics("stopService", null);
        assertNull(host.service(DesktopLyricsService.class));
        assertNull(host.lyricsWindow());
        // Destroying the activity destroys its engine, which detaches every plugin. After
        // runSystem, the window must be gone and no service binding may remain.
        start();
        host.activity.destroy();
        host.runSystem();
        assertNull(host.lyricsWindow());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void updateLyricsAlternatesLinesAndSkipsRepeats() {
        start();
        lyrics("updateLyrics", Map.of("current", "one", "next", "two", "lineIndex", 0));
        assertEquals("one 20.0 / two 18.0", lines());
        // The layout alternates with lineIndex. Index 0 puts current in the upper line at size 20
        // and next in the lower line at 18. Index 1 swaps them: "three" goes above at 18 and "two"
        // stays below at 20. Index 2 returns to the first layout.
        lyrics("updateLyrics", Map.of("current", "two", "next", "three", "lineIndex", 1));
        assertEquals("three 18.0 / two 20.0", lines());
        // An empty next line hides the lower line.
        lyrics("updateLyrics", Map.of("current", "end", "next", "", "lineIndex", 2));
        assertEquals("end 20.0 / gone", lines());
        ((TextView) host.lyricsWindow().findViewById(R.id.tv_line1)).setText("unchanged");
        // The text was overwritten by hand, then the same update was sent again. Because
        // "unchanged" survives, a repeated update must be skipped rather than redrawn.
        lyrics("updateLyrics", Map.of("current", "end", "next", "", "lineIndex", 2));
        assertEquals("unchanged 20.0 / gone", lines());
    }

    @Test
    public void playAndFavoriteStatesSetIcons() {
        start();
        lyrics("updatePlayState", Map.of("isPlaying", true));
        lyrics("updateFavoriteState", Map.of("isFavorite", true));
        assertEquals("ic_pause ic_favorite", host.icon(R.id.btn_play) + " " + host.icon(R.id.btn_favorite));
        lyrics("updatePlayState", Map.of("isPlaying", false));
        lyrics("updateFavoriteState", Map.of("isFavorite", false));
        assertEquals("ic_play ic_favorite_border", host.icon(R.id.btn_play) + " " + host.icon(R.id.btn_favorite));
    }

    @Test
    public void windowButtonsReachDart() {
        start();
        // Each press must send exactly one call on the lyrics channel, recorded in host.toDart in
        // press order.
        for (String button : new String[] {"btn_previous", "btn_play", "btn_next", "btn_favorite", "btn_close"}) {
            host.press(button);
        }
        assertEquals(List.of("desktop_lyrics onPrevious", "desktop_lyrics onPlayPause", "desktop_lyrics onNext",
                "desktop_lyrics onFavorite", "desktop_lyrics onClose"), host.toDart);
    }

    @Test
    public void lockStopsDraggingAndSettingsTogglesPanel() {
        DesktopLyricsService service = start();
        View window = host.lyricsWindow();
        // First pass: the window is unlocked, so a drag from y 100 to 150 moves it 50 down, and
        // the press then locks it. Second pass: the same drag is ignored and the press unlocks it.
        // That leaves y at 50 and the open-lock icon.
        for (int i = 0; i < 2; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 150, 0));
            host.press("btn_lock");
        }
        assertEquals(50, ((WindowManager.LayoutParams) window.getLayoutParams()).y);
        assertEquals("ic_lock_open", host.icon(R.id.btn_lock));
        host.press("btn_lock");
        assertEquals("ic_lock_closed", host.icon(R.id.btn_lock));
        // Each settings press toggles the settings panel between visible and gone.
        host.press("btn_settings");
        assertEquals(View.VISIBLE, service.getSettingsPanel().getVisibility());
        host.press("btn_settings");
        assertEquals(View.GONE, service.getSettingsPanel().getVisibility());
    }

    @Test
    public void colourAndFontSizeAreSavedForTheNextWindow() {
        start();
        ((ViewGroup) host.lyricsWindow().findViewById(R.id.color_swatches)).getChildAt(1).performClick();
        for (int i = 0; i < 5; i++) {
            host.press("btn_font_larger");
        }
        lyrics("stopService", null);
        // stopService followed by start() builds a fresh service and window. The yellow colour and
        // the size 28 it shows must therefore come from saved settings, not from the old instance.
        DesktopLyricsService service = start();
        assertEquals(0xFFFFEB3B, ((TextView) host.lyricsWindow().findViewById(R.id.tv_line1)).getCurrentTextColor());
        assertEquals(28f, service.getFontSize(), 0f);
        for (int i = 0; i < 9; i++) {
            // Nine presses down from 28 are expected to end at 12.
            host.press("btn_font_smaller");
        }
        assertEquals(12f, service.getFontSize(), 0f);
    }

    @Test
    public void delayedViewActionRestoresScaleOrShowsKeyboard() {
        start();
        View play = host.lyricsWindow().findViewById(R.id.btn_play);
        host.press("btn_play");
        // Advancing the main looper 500 ms lets posted delayed actions run, after which the
        // pressed button's scale must be back at 1.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1f, play.getScaleX(), 0f);
        // Constructed with 1 and run directly, the action must show the soft keyboard, which is
        // checked through the InputMethodManager shadow.
        new DelayedViewAction(play, 1).run();
        assertTrue(shadowOf(play.getContext().getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }
}
