// Stand-in for Flutter's embedding (the host engine, not served): carries method calls between
// the Java handlers and the Dart side, which here is whoever calls callFromDart and setDartSide.
package io.flutter.embedding.engine.dart;

import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor {

    /** The Dart side's handler of the calls that Java makes. */
    public interface DartSide {
        void onCallFromJava(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null)
            handlers.remove(channel);
        else
            handlers.put(channel, handler);
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /**
     * A call from Dart; with no handler on the channel it is not implemented, and a handler that
     * throws a RuntimeException gets an error reply with code "error", as in Flutter.
     */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            result.error("error", e.getMessage(), null);
        }
    }

    /** A call to Dart; as in Flutter, only the main thread may make it. */
    public void invokeOnDart(String channel, String method, Object arguments) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("channel calls must be made on the main thread, not on " + Thread.currentThread().getName());
        DartSide side = dartSide;
        if (side != null)
            side.onCallFromJava(channel, method, arguments);
    }
}
