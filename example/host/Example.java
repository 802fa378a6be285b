/*
 * Runs a script of commands against the app through an AndroidHost, one line at a time. Each line
 * is split into at most three words: "grant", "press", "tap" and "show" act as the user or inspect
 * the screen, and any other line is a Dart method call given as channel, method and optional JSON
 * arguments. After each line it prints the calls the app sent back to Dart and clears them, so
 * each line's output holds only its own calls. At the end it destroys the activity and reports
 * whether the media notification is still posted.
 */
package host;

import android.app.Notification;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.example.peekpili.R;
import com.example.peekpili.music.DesktopLyricsService;
import com.example.peekpili.music.MusicNotificationService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** The README's example: runs the lines of the file named by -Dinput (format in README) against the app. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set at the start of run, so every helper below needs run to have started.
     */
    private AndroidHost host;

    @Test
    public void run() throws Exception {
        host = new AndroidHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            // The limit of 3 keeps a JSON argument with spaces whole: "lyrics update {"a": 1}"
            // gives "lyrics", "update" and "{"a": 1}".
            String[] words = line.trim().split(" ", 3);
            // A blank line splits to a single empty word, so it is skipped here along with "#"
            // comments.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("grant")) {
                // Makes the overlay permission check report granted, so the app may add the lyrics
                // window after this line.
                ShadowSettings.setCanDrawOverlays(true);
            } else if (words[0].equals("press")) {
                // Needs a second word, the view id's resource name, such as "btn_play".
                host.press(words[1]);
            } else if (words[0].equals("tap")) {
                // The title is taken from the raw line rather than the split words, so a title
                // with spaces survives: "tap Show lyrics" gives "Show lyrics".
                host.tap(line.trim().substring(4));
            } else if (words[0].equals("show")) {
                show();
            } else {
                // A call line needs at least a channel and a method; without a third word the
                // arguments are null.
                System.out.println("  reply: " + host.call(words[0], words[1], words.length > 2 ? map(words[2]) : null));
            }
            // Lists the channel suffix and method of each call the app sent to Dart while this
            // line ran.
            for (String call : host.toDart) {
                System.out.println("  Dart received: " + call);
            }
            host.toDart.clear();
        }
        // Takes the activity through its closing lifecycle, then lets the host process any service
        // stops that teardown requested before the notification is checked.
        host.activity.pause().stop().destroy();
        host.runSystem();
        System.out.println("activity destroyed; notification: " + (host.notification() != null ? "shown" : "gone"));
    }

    /**
     * Copies only the top-level keys; nested objects and arrays stay as JSONObject and JSONArray
     * values, and a JSON null stays as JSONObject.NULL.
     */
    private static Map<String, Object> map(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }

    /**
     * Prints the lyrics window, then the notification and media session, each only while its
     * service is running.
     */
    private void show() {
        DesktopLyricsService lyrics = host.service(DesktopLyricsService.class);
        View window = host.lyricsWindow();
        // A window still attached without a running service, or the reverse, is reported as none.
        if (window == null || lyrics == null) {
            System.out.println("  lyrics window: none");
        } else {
            System.out.println("  lyrics window: " + line(window, R.id.tv_line1) + " / " + line(window, R.id.tv_line2)
                    + "; lock " + host.icon(R.id.btn_lock) + ", play " + host.icon(R.id.btn_play)
                    + ", favorite " + host.icon(R.id.btn_favorite) + "; settings panel "
                    + (lyrics.getSettingsVisible() ? "shown" : "hidden"));
        }
        Notification notification = host.notification();
        MusicNotificationService music = host.service(MusicNotificationService.class);
        if (notification == null || music == null) {
            System.out.println("  notification: none");
            return;
        }
        StringBuilder actions = new StringBuilder();
        // Actions print in the order the notification holds them, each as "title icon".
        for (int i = 0; i < notification.actions.length; i++) {
            actions.append(" [").append(host.action(i)).append(']');
        }
        // The state stays null until the app first sets a playback state.
        PlaybackStateCompat state = music.getMediaSession().getController().getPlaybackState();
        System.out.println("  notification: \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", album art "
                + (notification.getLargeIcon() != null ? "yes" : "no") + ", actions" + actions);
        System.out.println("  session: " + (state == null ? "no state" : "state " + state.getState() + " at " + state.getPosition()));
    }

    /**
     * Describes one lyric line as text, size and colour, or "(hidden)" when it is not visible.
     */
    private static String line(View window, int id) {
        TextView view = window.findViewById(id);
        // The size is turned from pixels back into sp, so 40 px at a scaled density of 2.0 prints
        // "20sp"; the colour prints as ARGB hex, such as "ffffffff" for opaque white.
        return view.getVisibility() != View.VISIBLE ? "(hidden)" : "\"" + view.getText() + "\" "
                + Math.round(view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity) + "sp #"
                + Integer.toHexString(view.getCurrentTextColor());
    }
}
