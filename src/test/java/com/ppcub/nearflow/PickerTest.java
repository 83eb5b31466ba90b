/*
 * Robolectric tests of the picker methods on the platform channel, driven the way the Dart side
 * calls them. Each test sends a pick, then answers the system picker through the shadow activity
 * or operates the app dialog, waits for the single Reply and reads the copied files back from
 * disk. Documents come from TestDocuments, and apps come from entries installed into the shadow
 * package manager. After every answer the tests check that pendingCallback is cleared, so a new
 * pick can start.
 */
package com.ppcub.nearflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import io.flutter.embedding.engine.dart.DartExecutor.Reply;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // TestDocuments is prepared before the activity launches; each test then adds its own
        // documents.
        TestDocuments.setUp();
        // A plain MAIN intent carries no share action, so no share import starts.
        activity = Dart.launch(new Intent(Intent.ACTION_MAIN));
    }

    private Reply pick(String method) {
        // send rather than call: the picker is still open, so waiting for its answer here would
        // time out.
        return Dart.send(activity, MainActivity.PLATFORM_CHANNEL, method);
    }

    // Answers the system picker that the last call started.
    private void answer(int resultCode, Intent data) {
        // The started intent is taken off the shadow's queue, so each answer uses up one picker
        // start; receiveResult routes it to onActivityResult.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Every picker must use this request code, because onActivityResult ignores any other.
        assertEquals(4201, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private static List<Map> entries(Reply reply) {
        Dart.waitUntil(() -> reply.answers > 0);
        // Exactly one answer; a second would mean the callback was answered twice.
        assertEquals(1, reply.answers);
        // The answer is expected to be a list of the entry maps MainActivity builds.
        return (List<Map>) reply.value;
    }

    private static String read(Map entry) throws Exception {
        // The copy is read from the entry's path as UTF-8 and compared with the document's
        // content.
        return new String(Files.readAllBytes(new File((String) entry.get("path")).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pickFilesCopiesEachPickedDocument() throws Exception {
        Reply reply = pick("pickFiles");
        // Both documents go into one ClipData, which onActivityResult prefers over getData. "b.md"
        // is added with a null MIME type, so the "md" extension decides its type.
        ClipData clip = ClipData.newRawUri("", TestDocuments.add("1", "", "a.txt", "text/plain", "first"));
        clip.addItem(new ClipData.Item(TestDocuments.add("2", "", "b.md", null, "second")));
        Intent data = new Intent();
        data.setClipData(clip);
        answer(Activity.RESULT_OK, data);
        List<Map> picked = entries(reply);
        // The entries come back in the ClipData's order.
        assertEquals(2, picked.size());
        assertEquals("first", read(picked.get(0)));
        assertEquals("b.md", picked.get(1).get("name"));
        assertEquals("second", read(picked.get(1)));
        // Answering cleared the callback, so the picker is free again.
        assertNull(activity.pendingCallback);
    }

    @Test
    public void pickDirectoryCopiesTheFolderWithItsSubFolders() throws Exception {
        Reply reply = pick("pickDirectory");
        // The tree is a root folder whose name contains a colon, holding a.txt and the sub folder
        // "Day 1", which in turn holds b.txt.
        TestDocuments.add("root", "", "Trip: May", DocumentsContract.Document.MIME_TYPE_DIR, null);
        TestDocuments.add("a", "root", "a.txt", "text/plain", "top");
        TestDocuments.add("sub", "root", "Day 1", DocumentsContract.Document.MIME_TYPE_DIR, null);
        TestDocuments.add("b", "sub", "b.txt", "text/plain", "inner");
        Uri tree = DocumentsContract.buildTreeDocumentUri(TestDocuments.AUTHORITY, "root");
        // The result carries the tree URI as its data and no ClipData.
        answer(Activity.RESULT_OK, new Intent().setData(tree));
        List<Map> picked = entries(reply);
        assertEquals(2, picked.size());
        // The root's sanitized name starts every relativePath, so a file at the top level has just
        // that name.
        assertEquals("Trip_ May", picked.get(0).get("relativePath"));
        assertEquals("top", read(picked.get(0)));
        assertEquals("Trip_ May/Day 1", picked.get(1).get("relativePath"));
        // The copy sits under its relative path on disk too, not only in the entry.
        assertTrue(((String) picked.get(1).get("path")).endsWith("/Trip_ May/Day 1/b.txt"));
        assertEquals("inner", read(picked.get(1)));
    }

    @Test
    public void cancelledPickAnswersEmptyAndABusyPickerRefuses() {
        // pickImages opens a picker and leaves its callback pending.
        Reply reply = pick("pickImages");
        // A second pick while one is pending is answered at once with picker_busy, which is why
        // call can wait for it here.
        assertEquals("picker_busy", Dart.call(activity, MainActivity.PLATFORM_CHANNEL, "pickFiles").errorCode);
        // A cancel with null data answers the first call with an empty list, not with an error.
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(entries(reply).isEmpty());
        assertNull(activity.pendingCallback);
    }

    // Installs a launchable app whose APK holds content; more than one activity name gives more
    // than one launcher entry.
    private File installApp(String packageName, String label, String... activities) throws Exception {
        File apk = new File(activity.getFilesDir(), packageName + ".apk");
        Files.write(apk.toPath(), ("apk of " + label).getBytes(StandardCharsets.UTF_8));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // This label is what the dialog rows show and what names the exported file, for example
        // "Notes.apk".
        info.applicationInfo.nonLocalizedLabel = label;
        // exportInstalledApks copies from this path, so deleting the file makes the export fail.
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(activity.getPackageManager()).installPackage(info);
        for (String name : activities) {
            ComponentName component = new ComponentName(packageName, name);
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
            // Each activity gets a MAIN/LAUNCHER filter, so it shows up in a launcher query.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
        return apk;
    }

    /**
     * Depth-first search of the view tree, returning the first view of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AlertDialog openAppPicker(Reply[] reply) {
        reply[0] = pick("pickApps");
        // pickApps gives no answer until the dialog is confirmed, so the test waits for the dialog
        // instead of the reply.
        Dart.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only the first line of a row, the label, is compared.
            rows.add(((String) list.getAdapter().getItem(i)).split("\n")[0]);
        }
        return rows;
    }

    private static void click(ListView list, int position) {
        // Clicking with a freshly made row view toggles the check as a real tap would; idling then
        // runs the updates that were posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickAppsExportsTheAppChosenAfterASearch() throws Exception {
        installApp("org.example.maps", "Maps", "Main");
        installApp("org.example.notes", "Notes", "Main");
        Reply[] reply = new Reply[1];
        AlertDialog dialog = openAppPicker(reply);
        View decor = dialog.getWindow().getDecorView();
        // Width and height are at least 1, because createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        // The drawing is saved under target for inspection, and nothing is asserted about it.
        try (FileOutputStream out = new FileOutputStream("target/app-picker.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The buttons must not be drawn in the dialog's black.
        assertNotEquals(Color.BLACK, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        assertNotEquals(Color.BLACK, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getCurrentTextColor());
        ListView list = find(decor, ListView.class);
        // The search matches "NOTES" to "Notes" whatever the case, leaving one row.
        find(decor, EditText.class).setText("NOTES");
        assertEquals(List.of("Notes"), rows(list));
        click(list, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<Map> exported = entries(reply[0]);
        assertEquals(1, exported.size());
        assertEquals("Notes.apk", exported.get(0).get("name"));
        assertEquals("application/vnd.android.package-archive", exported.get(0).get("mimeType"));
        assertEquals("apk of Notes", read(exported.get(0)));
        // Confirming with a choice closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void appPickerListsEachAppOnceSortedAndKeepsChecksAcrossSearches() throws Exception {
        // The labels are installed out of order and in mixed case, and beta has two launcher
        // activities.
        installApp("org.example.zeta", "zeta", "Main");
        installApp("org.example.beta", "beta", "Main", "Second");
        installApp("org.example.alpha", "Alpha", "Main");
        Reply[] reply = new Reply[1];
        AlertDialog dialog = openAppPicker(reply);
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        EditText search = find(dialog.getWindow().getDecorView(), EditText.class);
        // Each package appears once despite beta's two activities, and sorting ignores case, so
        // "Alpha" comes before "beta".
        assertEquals(List.of("Alpha", "beta", "zeta"), rows(list));
        // Confirming with nothing checked keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(0, reply[0].answers);
        // This checks zeta, then checks and unchecks Alpha, leaving only zeta checked.
        click(list, 2);
        click(list, 0);
        click(list, 0);
        // The search also matches package names, so "example.b" leaves only beta, at row 0.
        search.setText("example.b");
        assertEquals(List.of("beta"), rows(list));
        // beta is checked while filtered, and clearing the search must keep both beta's and zeta's
        // checks.
        click(list, 0);
        search.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        // Checks follow the apps, not the row positions: with the full list back, rows 1 and 2,
        // beta and zeta, are checked.
        assertEquals(List.of(false, true, true), List.of(list.isItemChecked(0), list.isItemChecked(1), list.isItemChecked(2)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<Map> exported = entries(reply[0]);
        // The exports come in list order, beta before zeta.
        assertEquals(List.of("beta.apk", "zeta.apk"), List.of(exported.get(0).get("name"), exported.get(1).get("name")));
    }

    @Test
    public void cancelAndBackEachAnswerOnceAndFreeThePicker() throws Exception {
        installApp("org.example.maps", "Maps", "Main");
        Reply[] reply = new Reply[1];
        AlertDialog dialog = openAppPicker(reply);
        // Cancel answers with an empty list and clears the callback.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(entries(reply[0]).isEmpty());
        assertNull(activity.pendingCallback);
        // The dialog opens a second time with a new Reply; Back must answer exactly as Cancel did.
        dialog = openAppPicker(reply);
        dialog.onBackPressed();
        assertTrue(entries(reply[0]).isEmpty());
        assertNull(activity.pendingCallback);
    }

    @Test
    public void appListAndExportFailuresAreReported() throws Exception {
        Reply[] reply = new Reply[1];
        // The app is installed but its APK file is deleted, so listing works and only the export
        // fails.
        installApp("org.example.maps", "Maps", "Main").delete();
        AlertDialog dialog = openAppPicker(reply);
        click(find(dialog.getWindow().getDecorView(), ListView.class), 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The error arrives asynchronously, so the looper is pumped until the answer comes.
        Dart.waitUntil(() -> reply[0].answers > 0);
        assertEquals("app_export_failed", reply[0].errorCode);
        // An entry without a package name can't be listed.
        ResolveInfo broken = new ResolveInfo();
        broken.activityInfo = new ActivityInfo();
        broken.activityInfo.applicationInfo = new ApplicationInfo();
        broken.activityInfo.applicationInfo.nonLocalizedLabel = "Broken";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher entry with a label but no package name is added next to Maps.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, broken);
        // This failure is answered without a dialog, so call can wait for it directly.
        Reply failed = Dart.call(activity, MainActivity.PLATFORM_CHANNEL, "pickApps");
        assertEquals("app_list_failed", failed.errorCode);
        // A failure frees the picker as well.
        assertNull(activity.pendingCallback);
    }
}
