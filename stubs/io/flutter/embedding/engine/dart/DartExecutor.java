// Stand-in for the Flutter engine's Dart executor, not the real one. There is no Dart VM and no
// codec: it keeps one MethodCallListener per channel name, and the Dart side (the example or a
// test) sends a ChannelCall on a channel with send and reads the Reply back as Java objects.
package io.flutter.embedding.engine.dart;

import app.handler.MethodCallListener;
import app.result.CallResult;
import app.text.ChannelCall;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final Map<String, MethodCallListener> listeners = new HashMap<>();

    public void setMethodCallListener(String channel, MethodCallListener listener) {
        listeners.put(channel, listener);
    }

    // Calls the channel's listener; a channel that nobody registered answers notImplemented, as
    // Flutter does for a missing plug-in.
    public Reply send(String channel, ChannelCall call) {
        Reply reply = new Reply();
        MethodCallListener listener = listeners.get(channel);
        if (listener == null) {
            reply.notImplemented();
        } else {
            listener.handleMethodCall(call, reply);
        }
        return reply;
    }

    // What the Dart side reads back. answers counts how often the call was answered.
    public static final class Reply implements CallResult {
        /**
         * In Flutter a second reply to the same call throws IllegalStateException. Here a repeat
         * answer only raises answers and overwrites the fields.
         */
        public int answers;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            answers++;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answers++;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answers++;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (answers == 0) {
                return "no answer yet";
            }
            if (notImplemented) {
                return "not implemented";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success: " + value;
        }
    }
}
