/*
 * Runs the calls on MainActivity's platform channel under Robolectric and checks both the Reply
 * fields and what each call leaves behind. Each test starts a fresh activity through Dart.launch
 * in setUp, sends method calls through the call helper, and reads value, errorCode, errorMessage
 * or answers from the returned Reply. The side effects checked are in the clipboard, the
 * MediaStore Downloads table, the cache directory and the queue of started activities.
 */
package com.ppcub.nearflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import io.flutter.embedding.engine.dart.DartExecutor.Reply;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformChannelTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Dart.launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The keyValues alternate between argument name and value, as in call("saveSetting", "key",
     * "webPort", "value", 8080). The tests read the Reply straight after the call, so they expect
     * every platform method to have answered before Dart.call returns.
     */
    private Reply call(String method, Object... keyValues) {
        return Dart.call(activity, MainActivity.PLATFORM_CHANNEL, method, keyValues);
    }

    /**
     * Creates any missing parent folders first, so that files nested several levels deep, such as
     * nearflow_selection/one/folder/a.txt, can be written. The same File comes back for use in the
     * asserts.
     */
    private static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readClipboardReadsTheFirstItem() {
        // With nothing copied yet, the call is expected to answer an empty string rather than null
        // or an error.
        assertEquals("", call("readClipboard").value);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "copied text"));
        assertEquals("copied text", call("readClipboard").value);
    }

    @Test
    public void savedSettingsAreReadBackAndOtherTypesRefused() {
        // Even before any save, loadSettings is expected to return a Map that already holds values
        // for webPort and defaultFastMode.
        Map defaults = (Map) call("loadSettings").value;
        assertEquals(53375, defaults.get("webPort"));
        assertEquals(true, defaults.get("defaultFastMode"));
        // The four saves cover a String, a Boolean, an Integer and a second Boolean, and the
        // following reads expect each type back unchanged.
        call("saveSetting", "key", "deviceName", "value", "Pad");
        call("saveSetting", "key", "autoAccept", "value", true);
        call("saveSetting", "key", "webPort", "value", 8080);
        call("saveSetting", "key", "defaultFastMode", "value", false);
        Map settings = (Map) call("loadSettings").value;
        assertEquals("Pad", settings.get("deviceName"));
        assertEquals(true, settings.get("autoAccept"));
        assertEquals(8080, settings.get("webPort"));
        assertEquals(false, settings.get("defaultFastMode"));
        // A Long is narrowed to an int and wraps.
        call("saveSetting", "key", "webPort", "value", 4294967297L);
        // 4294967297 is 2^32 + 1, so keeping only its low 32 bits leaves 1.
        assertEquals(1, ((Map) call("loadSettings").value).get("webPort"));
        // A Double is refused with code invalid_setting. A call with no value at all gets a
        // different message but is also refused.
        Reply unsupported = call("saveSetting", "key", "webPort", "value", 2.5);
        assertEquals("invalid_setting", unsupported.errorCode);
        assertEquals("不支持的设置类型", unsupported.errorMessage);
        assertEquals("设置值无效", call("saveSetting", "key", "webPort").errorMessage);
        // Neither refused call may change the stored webPort, so it is still the 1 saved by the
        // Long.
        assertEquals(1, ((Map) call("loadSettings").value).get("webPort"));
    }

    @Test
    public void saveReceivedFileWritesIntoDownloads() throws Exception {
        File temp = write(new File(activity.getCacheDir(), "incoming.part"), "received bytes");
        // Both the name and the relativePath contain a colon. The cursor checks below expect each
        // colon to become an underscore. The slash in "trip/day:1" is expected to stay, and the
        // path is expected to sit under Download/NearFlow/.
        Reply reply = call("saveReceivedFile", "tempPath", temp.getPath(), "name", "re:port.txt", "relativePath", "trip/day:1", "mimeType", "text/plain");
        // The reply value is expected to be the content URI of the new Downloads entry, and that
        // URI is then opened and queried.
        Uri uri = Uri.parse((String) reply.value);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("received bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("re_port.txt", cursor.getString(0));
            assertEquals("Download/NearFlow/trip/day_1", cursor.getString(1));
        }
        // A call without tempPath fails with invalid_file, while a tempPath that does not exist
        // fails with save_failed.
        assertEquals("invalid_file", call("saveReceivedFile", "name", "a.txt").errorCode);
        assertEquals("save_failed", call("saveReceivedFile", "tempPath", "/no/such/file", "name", "a.txt").errorCode);
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A count of 1 proves that the two failed calls left no row behind in Downloads.
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void deleteCachedSelectionsRemovesCopiesAndTheirEmptiedFolders() throws Exception {
        File selection = new File(activity.getCacheDir(), "nearflow_selection");
        File copy = write(new File(selection, "one/folder/a.txt"), "a");
        File other = write(new File(selection, "two/folder/b.txt"), "b");
        File kept = write(new File(selection, "two/c.txt"), "c");
        File outside = write(new File(activity.getFilesDir(), "d.txt"), "d");
        // Two cached copies are passed together with a file under getFilesDir, which lies outside
        // nearflow_selection.
        Reply reply = call("deleteCachedSelections", "paths", List.of(copy.getPath(), other.getPath(), outside.getPath()));
        // The call is expected to be answered exactly once.
        assertEquals(1, reply.answers);
        // Folder "one" held only a.txt inside "folder". It is expected to vanish as a whole once
        // its last file is gone.
        assertFalse(new File(selection, "one").exists());
        assertFalse(other.getParentFile().exists());
        // Folder "two" still holds c.txt, so only its emptied subfolder is removed.
        assertTrue(kept.exists());
        assertTrue(outside.exists());
        call("deleteCachedSelections", "paths", List.of(kept.getPath()));
        // Deleting the last cached file empties nearflow_selection, which is then removed too. The
        // cache directory itself is expected to survive.
        assertFalse(selection.exists());
        assertTrue(activity.getCacheDir().exists());
    }

    @Test
    public void openResourceViewsFilesAndInstallsApks() {
        // A bare path with no scheme is expected to reach the view intent as a file URI. Its type
        // comes from the upper-case .PNG extension, so extensions are matched case-insensitively.
        call("openResource", "uri", "/sdcard/Download/photo.PNG", "name", "photo.PNG");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/Download/photo.PNG")), view.getData());
        assertEquals("image/png", view.getType());
        // An .APK name is expected to give the package-archive type. The content URI is passed on
        // unchanged, together with a read-permission grant.
        call("openResource", "uri", "content://downloads/7", "name", "Game.APK");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("content://downloads/7"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        call("openResource", "uri", "/data/blob.zzz", "name", "blob.zzz");
        assertEquals("*/*", shadowOf(activity).getNextStartedActivity().getType());
        assertEquals("missing_file", call("openResource", "name", "x").errorCode);
    }

    @Test
    public void shareResourceAndShareTextGoThroughTheChooser() {
        call("shareResource", "uri", "file:///data/blob.zzz", "name", "blob.zzz", "mimeType", "");
        // The started activity is the chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", send.getType());
        assertEquals(Uri.parse("file:///data/blob.zzz"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        call("shareText", "text", "see you");
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("see you", text.getStringExtra(Intent.EXTRA_TEXT));
    }
}
