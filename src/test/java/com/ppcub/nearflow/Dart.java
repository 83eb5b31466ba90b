/*
 * Test helpers that launch MainActivity through Robolectric, send calls on its channels and pump
 * the main looper until the answers arrive. send returns a Reply at once; call and waitUntil then
 * idle the main looper in a loop, so work that worker threads post back gets to run. waitForShared
 * reads pendingItems under the same lock that queueItems takes.
 */
package com.ppcub.nearflow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.text.ChannelCall;

import io.flutter.embedding.engine.dart.DartExecutor.Reply;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** The Dart side for tests and the example: starts MainActivity as Android does and calls its channels. */
final class Dart {
    static MainActivity launch(Intent intent) {
        // setup() runs the whole launch sequence, so onCreate has already started importing any
        // share that intent carries.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // Sends method with its arguments given as key, value, ... and does not wait for the answer.
    static Reply send(MainActivity activity, String channel, String method, Object... keyValues) {
        HashMap arguments = new HashMap();
        // keyValues must alternate key and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put(keyValues[i], keyValues[i + 1]);
        }
        return activity.getFlutterEngine().getDartExecutor().send(channel, new ChannelCall(method, arguments));
    }

    static Reply call(MainActivity activity, String channel, String method, Object... keyValues) {
        Reply reply = send(activity, channel, method, keyValues);
        // answers counts how often the call was answered; this waits only for the first, and
        // checking that it stays 1 is left to the caller.
        waitUntil(() -> reply.answers > 0);
        return reply;
    }

    // Runs the main looper until done holds, for what worker threads post back; ten seconds at most.
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // One idle before the first check lets work that was already posted finish, so an answer
        // given on the main thread returns without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Short sleeps give worker threads time between looper pumps, and the ten-second
                // limit turns a missing answer into a failure.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Waits until the share import queued count entries.
    static void waitForShared(MainActivity activity, int count) {
        waitUntil(() -> {
            synchronized (activity.pendingItems) {
                return activity.pendingItems.size() >= count;
            }
        });
    }
}
