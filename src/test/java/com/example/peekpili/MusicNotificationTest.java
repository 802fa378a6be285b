/*
 * Drives the music notification channel through AndroidHost under Robolectric. Calls start the
 * notification service, and metadata and state calls change the posted notification and the media
 * session. Taps on notification actions and session commands from the system must come back to
 * Dart as channel calls. A local HTTP server supplies artwork, and tests poll until the
 * asynchronous load finishes.
 */
package com.example.peekpili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.example.peekpili.music.MusicNotificationService;
import com.sun.net.httpserver.HttpServer;

import host.AndroidHost;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationTest {
    private final AndroidHost host = new AndroidHost();

    private String music(String method, Map<String, Object> arguments) {
        return host.call("music_notification", method, arguments);
    }

    private MusicNotificationService start() {
        // Unlike desktop lyrics, which answers "success null", this channel's startService must
        // answer "success true".
        assertEquals("success true", music("startService", null));
        return host.service(MusicNotificationService.class);
    }

    @Test
    public void stopServiceAndDetachingTheEngineStopTheService() {
        assertNotNull(start());
        assertNotNull(host.notification());
        assertEquals("success true", music("stopService", null));
        assertNull(host.notification());
        // Destroying the activity detaches the engine's plugins, which must remove the
        // notification just as stopService does.
        start();
        host.activity.destroy();
        host.runSystem();
        assertNull(host.notification());
    }

    @Test
    public void updateMetadataShowsTextAndLoadsArtwork() throws Exception {
        start();
        // Serves a real PNG from the app's drawables, so a successful load yields a large icon.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_play.png"));
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // No context matches /missing.png, so the server answers 404. The loop waits up to 5 s
            // (100 × 50 ms) for ArtworkLoader to log something, then checks that no large icon was
            // set.
            music("updateMetadata", Map.of("title", "Song", "artist", "Singer", "artworkUrl", base + "/missing.png"));
            for (int i = 0; i < 100 && ShadowLog.getLogsForTag("ArtworkLoader").isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals("Song Singer", host.notification().extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                    + host.notification().extras.getCharSequence(Notification.EXTRA_TEXT));
            assertNull(host.notification().getLargeIcon());
            // This update leaves out the artist. The loop polls up to 5 s for the background load
            // to set the large icon.
            music("updateMetadata", Map.of("title", "Song", "artworkUrl", base + "/art.png"));
            for (int i = 0; i < 100 && host.notification().getLargeIcon() == null; i++) {
                Thread.sleep(50);
            }
            assertNotNull(host.notification().getLargeIcon());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void playbackStateAndBufferingSetSessionAndPlayAction() {
        MediaSessionCompat session = start().getMediaSession();
        music("updatePlaybackState", Map.of("isPlaying", true, "position", 1000));
        PlaybackStateCompat state = session.getController().getPlaybackState();
        // Action 1 is play/pause. Playing gives state 3 (STATE_PLAYING) at 1000 with a Pause
        // action. Buffering then gives state 6 (STATE_BUFFERING) at 2000 and switches the action
        // back to Play.
        assertEquals("3 1000 Pause ic_pause", state.getState() + " " + state.getPosition() + " " + host.action(1));
        music("setBuffering", Map.of("position", 2000L));
        state = session.getController().getPlaybackState();
        assertEquals("6 2000 Play ic_play", state.getState() + " " + state.getPosition() + " " + host.action(1));
    }

    @Test
    public void favoriteAndLyricsStatesSetActionIcons() {
        start();
        // Actions 3 and 4 are favourite and lyrics, and both must start with their off icons
        // before any update.
        assertEquals("Favorite ic_favorite_border Lyrics ic_lyrics_off", host.action(3) + " " + host.action(4));
        music("updateFavoriteState", Map.of("isFavorite", true));
        music("updateLyricsState", Map.of("isShowing", true));
        assertEquals("Favorite ic_favorite Lyrics ic_lyrics_on", host.action(3) + " " + host.action(4));
    }

    @Test
    public void notificationAndSessionActionsReachDart() throws Exception {
        MusicNotificationService service = start();
        for (String title : new String[] {"Previous", "Play", "Next", "Favorite", "Lyrics"}) {
            host.tap(title);
        }
        // The system sends session commands through the framework session's callback binder.
        Object binder = ReflectionHelpers.getField(service.getMediaSession().getMediaSession(), "mCbStub");
        // Each command is called on that binder by reflection, with a caller name and two ids, as
        // the system would send it.
        for (String command : new String[] {"onPause", "onStop"}) {
            ReflectionHelpers.callInstanceMethod(binder, command, ClassParameter.from(String.class, "system"),
                    ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1000));
        }
        host.runSystem();
        // The channel prefix is cut from each recorded call, so only method names are compared, in
        // order.
        assertEquals(List.of("onPrevious", "onPlay", "onNext", "onFavorite", "onShowLyrics", "onPause", "onStop"),
                host.toDart.stream().map(call -> call.substring("music_notification ".length())).collect(Collectors.toList()));
    }

    @Test
    public void failedCallToDartIsLogged() throws Exception {
        start();
        // The engine forwards every send to dart, so a messenger whose send throws makes each call
        // to Dart fail.
        host.engine.dart = new BinaryMessenger() {
            @Override
            public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            }

            @Override
            public void send(String channel, MethodCall call, MethodChannel.Result reply) {
                throw new IllegalStateException("Dart is gone");
            }
        };
        host.tap("Next");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MusicNotificationPlugin");
        // The plugin must catch the failure and log it under its tag: "Error invoking ", the
        // method, then the exception message. The newest entry is checked.
        assertEquals("Error invoking onNext: Dart is gone", logs.get(logs.size() - 1).msg);
    }
}
