// Stand-in for the Flutter engine, not the real one: it only holds the Dart executor that the
// method channels register on.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Holds only the executor, whereas Flutter's FlutterEngine also starts and runs Dart.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
