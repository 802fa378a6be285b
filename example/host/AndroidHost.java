package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.example.peekpili.MainActivity;
import com.example.peekpili.R;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The hosts' part, under Robolectric: launches MainActivity, plays Dart on its engine (sends calls,
 * records the calls that reach Dart) and does the system's part for the services that the app
 * starts, binds and stops.
 */
public final class AndroidHost implements BinaryMessenger {
    public final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    public final FlutterEngine engine = activity.get().getFlutterEngine();
    /** Calls that reached Dart, as "channel method". */
    public final List<String> toDart = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
    private final Set<String> running = new HashSet<>();
    private int startId;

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
        String[] reply = new String[1];
        engine.callFromDart("com.example.peekpili/" + channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = "success " + result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + " " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        runSystem();
        return reply[0];
    }

    /** Creates, starts, binds and destroys the services that the app asked for, then runs the main looper. */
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

    /**
     * Builds each service of the manifest that is not running and registers its binder, since
     * Robolectric takes the binder at bindService, before the service is created.
     */
    @SuppressWarnings("unchecked")
    private void prepareServices() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                if (!services.containsKey(info.name)) {
                    Intent intent = new Intent().setClassName(app, info.name);
                    ServiceController<? extends Service> controller =
                            Robolectric.buildService((Class<? extends Service>) Class.forName(info.name), intent);
                    services.put(info.name, controller);
                    system.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                            controller.get().onBind(intent));
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running service of the class, or null. */
    public <T extends Service> T service(Class<T> type) {
        return running.contains(type.getName()) ? type.cast(services.get(type.getName()).get()) : null;
    }

    /** The lyrics window that the app shows through the window manager, or null. */
    public View lyricsWindow() {
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.tv_line1) != null) {
                return view;
            }
        }
        return null;
    }

    /** The user presses the control with this view id in the lyrics window. */
    public void press(String viewId) {
        View window = lyricsWindow();
        window.findViewById(window.getResources().getIdentifier(viewId, "id", "com.example.peekpili")).performClick();
        runSystem();
    }

    /** The media notification, or null. */
    public Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(2);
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
