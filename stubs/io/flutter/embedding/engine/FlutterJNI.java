// Stand-in for the Flutter engine's JNI bridge, not the real one: a(String) writes the message to
// the Android log.
package io.flutter.embedding.engine;

import android.util.Log;

public class FlutterJNI {
    public static void a(String message) {
        Log.i("flutter", message);
    }
}
