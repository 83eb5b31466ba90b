/*
 * Saves a received temp file off the UI thread through MainActivity.saveToDownloads, with the name
 * sanitized first. It then posts either the saved path or the exception back to the UI thread, so
 * the callback is never completed from the worker thread. All inputs are fixed at construction.
 */
package app.platform;

import app.result.CallResult;

import com.ppcub.nearflow.MainActivity;

import java.io.File;

public final class SaveFileTask implements Runnable {
    public final CallResult callback;
    public final String mimeType;
    public final MainActivity activity;
    public final String tempPath;
    public final String name;
    public final String relativePath;

    public SaveFileTask(MainActivity mainActivity, String tempPath, String name, String relativePath, String mimeType, CallResult callback) {
        this.activity = mainActivity;
        this.tempPath = tempPath;
        this.name = name;
        this.relativePath = relativePath;
        this.mimeType = mimeType;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        String tempPath = this.tempPath;
        String name = this.name;
        String relativePath = this.relativePath;
        String mimeType = this.mimeType;
        CallResult callback = this.callback;
        try {
            // sanitizeFileName runs inside the try, so a failure there is reported the same way as
            // a failed save.
            String savedPath = mainActivity.saveToDownloads(new File(tempPath), MainActivity.sanitizeFileName(name), relativePath, mimeType);
            // PickerTask kind 3 receives the callback and the saved path on the UI thread.
            mainActivity.runOnUiThread(new PickerTask(3, callback, savedPath));
        } catch (Exception e) {
            // Any exception goes to ErrorReporter kind 0 on the UI thread along with the callback.
            mainActivity.runOnUiThread(new ErrorReporter(callback, e, 0));
        }
    }
}
