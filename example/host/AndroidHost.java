package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.example.peekpili.MainActivity;
import com.example.peekpili.R;
import com.example.peekpili.music.DesktopLyricsService;
import com.example.peekpili.music.MusicNotificationService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The hosts' part, under Robolectric: launches MainActivity, plays Dart on its engine, and does the
 * system's part for the services that the app starts, binds and stops.
 */
public final class AndroidHost implements BinaryMessenger, MethodChannel.Result {
    public final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    public final FlutterEngine engine = activity.get().getFlutterEngine();
    public final List<String> toDart = new ArrayList<>();
    private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> running = new HashSet<>();
    private int startId;
    private String reply;

    public AndroidHost() {
        engine.dart = this;
        prepareServices();
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        toDart.add(channel.substring(channel.indexOf('/') + 1) + " " + call.method);
    }

    /** Dart calls method on com.example.peekpili/channel; answers the reply as text. */
    public String call(String channel, String method, Map<String, Object> arguments) {
        reply = "none";
        engine.callFromDart("com.example.peekpili/" + channel, method, arguments, this);
        runSystem();
        return reply;
    }

    @Override
    public void success(Object result) {
        reply = "success " + result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply = "error " + errorCode + " " + errorMessage;
    }

    @Override
    public void notImplemented() {
        reply = "notImplemented";
    }

    /** Creates, starts and destroys the services that the app asked for, then runs the main looper. */
    public void runSystem() {
        Intent intent;
        while ((intent = system.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (running.add(name)) {
                services.get(name).create();
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = system.getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (running.remove(name)) {
                services.remove(name).destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        prepareServices();
    }

    /** Robolectric takes a service's binder at bindService, so each one is built and registered ahead. */
    private void prepareServices() {
        for (Class<? extends Service> type : List.of(DesktopLyricsService.class, MusicNotificationService.class)) {
            if (!services.containsKey(type.getName())) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
                services.put(type.getName(), Robolectric.buildService(type, intent));
                system.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                        services.get(type.getName()).get().onBind(intent));
            }
        }
    }

    public <T extends Service> T service(Class<T> type) {
        return running.contains(type.getName()) ? type.cast(services.get(type.getName()).get()) : null;
    }

    /** The lyrics window that the app shows through the window manager, or null. */
    public View lyricsWindow() {
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (view.findViewById(R.id.tv_line1) != null) {
                return view;
            }
        }
        return null;
    }

    /** The name of the drawable that the lyrics window's image view shows. */
    public String icon(int viewId) {
        ImageView view = lyricsWindow().findViewById(viewId);
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** The user presses the control with this view id in the lyrics window. */
    public void press(String viewId) {
        View window = lyricsWindow();
        window.findViewById(window.getResources().getIdentifier(viewId, "id", "com.example.peekpili")).performClick();
        runSystem();
    }

    public Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(2);
    }

    /** The notification's action at index, as "title icon". */
    public String action(int index) {
        Notification.Action action = notification().actions[index];
        return action.title + " " + activity.get().getResources().getResourceEntryName(action.getIcon().getResId());
    }

    /** The user presses the notification's action with this title. */
    public void tap(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                action.actionIntent.send();
            }
        }
        runSystem();
    }
}
