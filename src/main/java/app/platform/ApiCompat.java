/*
 * Each static method wraps one Android framework call, mostly from the builder, intent and window
 * APIs added in recent platform levels, so callers reach them through one class. None of the
 * methods keeps state.
 */
package app.platform;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.net.Uri;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

public abstract class ApiCompat {
    /**
     * Blocks the calling thread, with no timeout, until the fence signals.
     */
    public static void awaitFence(SyncFence syncFence) {
        syncFence.awaitForever();
    }

    public static void disableHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void doNothing() {
    }

    public static Object getStreamExtra(Intent intent) {
        // Uses the typed lookup, so the standard share-stream extra is read as a Uri.
        return intent.getParcelableExtra("android.intent.extra.STREAM", Uri.class);
    }

    public static ArrayList getStreamExtraList(Intent intent) {
        return intent.getParcelableArrayListExtra("android.intent.extra.STREAM", Uri.class);
    }

    public static PackageManager.ResolveInfoFlags getResolveFlags() {
        // Zero means no extra resolve flags are applied.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static void hideSurface(SurfaceControl.Builder builder) {
        // Passes false, so the built surface starts out visible.
        builder.setHidden(false);
    }

    public static void limitImages(ImageReader.Builder builder) {
        // Caps the reader at seven images acquired at the same time.
        builder.setMaxImages(7);
    }

    public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
    }

    public static void setPrivateFormat(ImageReader.Builder builder) {
        // PRIVATE format leaves the buffer layout to the platform, which fits the GPU-sampling
        // usage set below.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
