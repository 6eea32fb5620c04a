// Stand-in for Flutter's embedding (the host engine, not served): one method call from Dart.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** A value of a Map argument; other arguments have no keys. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null)
            return null;
        if (arguments instanceof Map)
            return (T) ((Map<?, ?>) arguments).get(key);
        throw new ClassCastException();
    }
}
