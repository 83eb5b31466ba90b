/*
 * Checks how MainActivity imports content that other apps share into it and hands that content to
 * Dart over SHARE_CHANNEL. Intents arrive either through Dart.launch or through onNewIntent. The
 * import runs on a worker thread, so each test waits with Dart.waitForShared for the expected
 * number of items before calling takeSharedItems. That call returns each item as a Map with keys
 * such as type, text, name, path, mimeType and relativePath. The shared files come from
 * TestDocuments, which setUp empties and registers before each test.
 */
package com.ppcub.nearflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import io.flutter.embedding.engine.dart.DartExecutor.Reply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void setUp() {
        TestDocuments.setUp();
    }

    /**
     * Casts the Reply value to a list of item maps. A second call returns an empty list, because
     * each take drains what was queued.
     */
    private static List<Map> takeShared(MainActivity activity) {
        return (List<Map>) Dart.call(activity, MainActivity.SHARE_CHANNEL, "takeSharedItems").value;
    }

    /**
     * Reads the copied file that the entry's path points to, as UTF-8.
     */
    private static String read(Map entry) throws Exception {
        return new String(Files.readAllBytes(new File((String) entry.get("path")).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sharedTextIsHandedOnce() {
        // The text is expected to arrive trimmed, as "hello", under a fixed display name.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  hello \n");
        MainActivity activity = Dart.launch(intent);
        Dart.waitForShared(activity, 1);
        List<Map> items = takeShared(activity);
        assertEquals(1, items.size());
        assertEquals("text", items.get(0).get("type"));
        assertEquals("hello", items.get(0).get("text"));
        assertEquals("分享文字", items.get(0).get("name"));
        assertTrue(takeShared(activity).isEmpty());
    }

    @Test
    public void sharedFilesArriveOnceEachAndSameNamesBoth() throws Exception {
        Uri first = TestDocuments.add("1", "", "notes.txt", "text/plain", "one");
        Uri second = TestDocuments.add("2", "", "notes.txt", "text/plain", "two");
        Uri third = TestDocuments.add("3", "", "a:b?.bin", null, "three");
        // first is listed twice, so the four URIs are expected to give three items: the repeated
        // URI is dropped. second is a different document with the same name, so it is kept and
        // renamed "notes (1).txt".
        ArrayList<Uri> uris = new ArrayList<>(List.of(first, second, first, third));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        MainActivity activity = Dart.launch(intent);
        Dart.waitForShared(activity, 3);
        List<Map> items = takeShared(activity);
        assertEquals(3, items.size());
        assertEquals("one", read(items.get(0)));
        assertEquals("two", read(items.get(1)));
        assertEquals("notes.txt", items.get(0).get("name"));
        assertEquals("notes (1).txt", items.get(1).get("name"));
        // In "a:b?.bin" both the colon and the question mark become underscores. The document's
        // null type becomes application/octet-stream, and a single shared document has an empty
        // relativePath.
        assertEquals("a_b_.bin", items.get(2).get("name"));
        assertEquals("application/octet-stream", items.get(2).get("mimeType"));
        assertEquals("", items.get(2).get("relativePath"));
        // The copies land under cache/nearflow_selection, which is the folder that
        // deleteCachedSelections prunes.
        assertTrue(((String) items.get(0).get("path")).startsWith(new File(activity.getCacheDir(), "nearflow_selection").getPath()));
    }

    @Test
    public void processTextIsPreferredOverTextOnNewIntent() {
        MainActivity activity = Dart.launch(new Intent(Intent.ACTION_MAIN));
        Uri file = TestDocuments.add("1", "", "photo.png", "image/png", "png");
        // The intent carries process text, plain text and a stream. Two items are expected: the
        // EXTRA_PROCESS_TEXT value wins over EXTRA_TEXT, and the stream still arrives as the
        // second item.
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "chosen").putExtra(Intent.EXTRA_TEXT, "plain").putExtra(Intent.EXTRA_STREAM, file);
        activity.onNewIntent(intent);
        Dart.waitForShared(activity, 2);
        List<Map> items = takeShared(activity);
        assertEquals("chosen", items.get(0).get("text"));
        assertEquals("image/png", items.get(1).get("mimeType"));
    }

    @Test
    public void unreadableShareArrivesAsFailureText() {
        // The document has null content, so TestDocuments.openFile throws FileNotFoundException.
        // The share is then expected to arrive as a text item with a fixed failure name and a
        // fixed message prefix.
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, TestDocuments.add("gone", "", "gone.txt", "text/plain", null));
        MainActivity activity = Dart.launch(intent);
        Dart.waitForShared(activity, 1);
        Map item = takeShared(activity).get(0);
        assertEquals("分享失败", item.get("name"));
        assertTrue(((String) item.get("text")).startsWith("NearFlow 无法读取分享内容："));
    }

    @Test
    public void unknownMethodsAreNotImplementedOnBothChannels() {
        MainActivity activity = Dart.launch(new Intent(Intent.ACTION_MAIN));
        // readClipboard is known only on the platform channel, so the share channel must not
        // answer it.
        Reply share = Dart.call(activity, MainActivity.SHARE_CHANNEL, "readClipboard");
        Reply platform = Dart.call(activity, MainActivity.PLATFORM_CHANNEL, "launchRocket");
        assertTrue(share.notImplemented && platform.notImplemented);
        // Neither unknown call may leave pendingCallback set.
        assertEquals(null, activity.pendingCallback);
    }

    @Test
    public void sanitizeFileNameReplacesWhatNamesCantHold() {
        // Each of / \ : * ? " < > | becomes an underscore.
        assertEquals("a_b_c_d_e_f_g_h_i_j", MainActivity.sanitizeFileName("a/b\\c:d*e?f\"g<h>i|j"));
        // Surrounding spaces are trimmed, while an inner tab is replaced with an underscore.
        assertEquals("tab_name.txt", MainActivity.sanitizeFileName(" tab\tname.txt "));
        // A name that is blank after trimming becomes "file".
        assertEquals("file", MainActivity.sanitizeFileName("  "));
    }
}
