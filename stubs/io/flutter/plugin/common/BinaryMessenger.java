package io.flutter.plugin.common;

/** Stand-in for Flutter's messenger: carries method calls by channel name, with no codec. */
public interface BinaryMessenger {
    /** Sets (or, with null, removes) the app's handler of the calls that arrive on a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call on a channel to the other side; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
