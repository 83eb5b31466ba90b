/*
 * Plays the start-up scenario and prints each Reply through its toString. A SEND intent carries
 * both a text and a document, and the test waits until two items are queued. takeSharedItems is
 * then called twice, the second time showing the emptied queue. loadSettings follows, and finally
 * a method that neither channel knows, which prints "not implemented".
 */
package com.ppcub.nearflow;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android launches MainActivity with a shared text and file, and the Dart side asks
 * for the shared items twice, the settings, and a method that no channel knows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        // The provider must be registered before add and before launch, so that the content URI in
        // the intent can be resolved.
        TestDocuments.setUp();
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "Hello from another app")
                .putExtra(Intent.EXTRA_STREAM, TestDocuments.add("1", "", "report.txt", "text/plain", "report"));
        MainActivity activity = Dart.launch(intent);
        // The share is imported on a worker thread.
        Dart.waitForShared(activity, 2);
        System.out.println("takeSharedItems -> " + Dart.call(activity, MainActivity.SHARE_CHANNEL, "takeSharedItems"));
        System.out.println("takeSharedItems -> " + Dart.call(activity, MainActivity.SHARE_CHANNEL, "takeSharedItems"));
        System.out.println("loadSettings -> " + Dart.call(activity, MainActivity.PLATFORM_CHANNEL, "loadSettings"));
        System.out.println("sendToMars -> " + Dart.call(activity, MainActivity.PLATFORM_CHANNEL, "sendToMars"));
    }
}
