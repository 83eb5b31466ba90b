/*
 * Carries one call's method name and its argument map; lookups through argument() tolerate a call
 * sent without a map.
 */
package app.text;

import java.util.Map;

/**
 * One method-channel call: the method name and its arguments by key.
 */
public final class ChannelCall {
    public final String method;
    /**
     * May be null; argument() checks for that, but code reading the map directly must check too.
     */
    public final Map arguments;

    public ChannelCall(String method, Map arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // A missing key, or a call without arguments, gives null.
    public Object argument(String key) {
        return this.arguments == null ? null : this.arguments.get(key);
    }
}
