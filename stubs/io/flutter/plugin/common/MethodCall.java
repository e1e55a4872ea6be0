// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, served by no registry): only the members this project calls.
package io.flutter.plugin.common;

import java.util.Map;

/** A method call from the Dart side: the method's name and its decoded arguments (a Map for named ones). */
public final class MethodCall {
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

    /** The named argument, or null when it is absent or the arguments are no map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        return null;
    }
}
