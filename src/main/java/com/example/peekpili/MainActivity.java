package com.example.peekpili;

import app.plugin.DesktopLyricsPlugin;
import app.plugin.MusicNotificationPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's start: registers the desktop lyrics and music notification plugins with the engine.
 */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new DesktopLyricsPlugin());
        flutterEngine.getPlugins().add(new MusicNotificationPlugin());
    }
}
