// Stand-in for Flutter's MethodChannel, not the real one: it registers the channel's listener on
// the stand-in Dart executor.
package io.flutter.plugin.common;

import app.handler.MethodCallListener;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    private final DartExecutor messenger;
    private final String name;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallListener handler) {
        messenger.setMethodCallListener(name, handler);
    }
}
