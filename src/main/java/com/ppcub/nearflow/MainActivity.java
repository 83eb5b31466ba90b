/*
 * Receives share intents and picker results, copies the referenced documents into app storage on
 * worker threads, and describes every copy as an ordered map for the Dart side. Share imports
 * start from onCreate and onNewIntent, and queueItems appends to pendingItems under the list's own
 * lock, which readers such as the test helper also take. A picker call parks its CallResult in
 * pendingCallback; onActivityResult takes and clears it before collecting the chosen URIs and
 * passing them to SelectionTask. The helpers turn URIs into display names, sanitized unique paths
 * and MIME types, while saveToDownloads and installPackage hand files back to the system.
 */
package com.ppcub.nearflow;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.collection.EmptyValues;
import app.collection.MapBuilders;
import app.platform.ApiCompat;
import app.platform.InstalledApp;
import app.platform.MethodCallHandler;
import app.platform.PickerTask;
import app.platform.SelectionTask;
import app.platform.StringMapper;
import app.result.CallResult;
import app.strings.StringHelper;
import app.tuple.ValuePair;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The Flutter host. Kind 0's channel hands the Dart side what share intents queued; kind 1's
 * channel serves the clipboard, settings, file and picker methods.
 */
public class MainActivity extends FlutterActivity {
    /**
     * The Dart side must use these names exactly; configureFlutterEngine binds one
     * MethodCallHandler to each, with kinds 0 and 1.
     */
    public static final String SHARE_CHANNEL = "nearflow/share";
    public static final String PLATFORM_CHANNEL = "nearflow/platform";
    /**
     * Used for exported apps, for install intents, and by resolveMimeType for any name ending in
     * .apk.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    // Entries imported from share intents, waiting for takeSharedItems.
    public final ArrayList pendingItems = new ArrayList();
    // The result of the picker that is open, or null when none is.
    public CallResult pendingCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain launcher intent has no share action, so nothing is imported on a normal start.
        importShare(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent, so later reads see this share
        // and not the one that launched the activity.
        setIntent(intent);
        importShare(intent);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Both channels are bound to this engine's Dart executor, so they exist only once the
        // engine has been configured.
        new MethodChannel(flutterEngine.getDartExecutor(), SHARE_CHANNEL).setMethodCallHandler(new MethodCallHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor(), PLATFORM_CHANNEL).setMethodCallHandler(new MethodCallHandler(this, 1));
    }

    // Share intents are copied on a worker thread by PickerTask's default mode.
    private void importShare(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // A null intent or any other action is ignored. PROCESS_TEXT, used when text is selected
        // in another app, is accepted alongside the two send actions.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_PROCESS_TEXT.equals(action)) {
            // Each intent gets a fresh thread, so two quick shares may import in parallel.
            new Thread(new PickerTask(5, this, intent)).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4201 is handled; PickerTest checks that the pickers start with it. A
        // result that arrives with no waiting callback is dropped.
        if (requestCode != 4201 || pendingCallback == null) {
            return;
        }
        // The callback is taken and cleared before anything else, so one call is never answered
        // twice and the picker is free for the next call.
        CallResult result = pendingCallback;
        pendingCallback = null;
        // A cancel or missing data answers with the shared empty list, not with an error.
        if (resultCode != RESULT_OK || data == null) {
            result.success(EmptyValues.LIST);
            return;
        }
        ArrayList uris = new ArrayList();
        // A multiple selection arrives as ClipData, and a single pick or a picked folder as
        // getData; ClipData wins when both are present.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // The copy runs on a new thread so large files don't block the main thread; an empty uris
        // list still goes to SelectionTask.
        new Thread(new SelectionTask(this, uris, result, 3)).start();
    }

    public void queueItems(List items) {
        // Locking the list itself matches readers such as waitForShared, which synchronize on the
        // same object.
        synchronized (pendingItems) {
            pendingItems.addAll(items);
        }
    }

    /**
     * Keys stay in the order type, text, name; a null text or name is stored as null.
     */
    public static Map buildTextEntry(String text, String name) {
        return MapBuilders.mapOf(new ValuePair[]{
                new ValuePair("type", "text"),
                new ValuePair("text", text),
                new ValuePair("name", name)});
    }

    /**
     * name is the file's final name after uniqueFile, such as "a (1).txt", not the name that was
     * asked for.
     */
    private static Map buildFileEntry(File file, String relativePath, String mimeType) {
        return MapBuilders.mapOf(new ValuePair[]{
                new ValuePair("type", "file"),
                new ValuePair("path", file.getAbsolutePath()),
                new ValuePair("name", file.getName()),
                new ValuePair("relativePath", relativePath),
                new ValuePair("mimeType", mimeType)});
    }

    // EXTRA_STREAM holds one URI for SEND and a list for SEND_MULTIPLE.
    public static ArrayList extractUris(Intent intent) {
        ArrayList uris = new ArrayList();
        Object single;
        ArrayList list;
        // From API 33 the typed getters are reached through ApiCompat, because the untyped ones
        // are deprecated there.
        if (Build.VERSION.SDK_INT >= 33) {
            single = ApiCompat.getStreamExtra(intent);
            list = ApiCompat.getStreamExtraList(intent);
        } else {
            single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        // Both reads are tried for either action; instanceof keeps a missing or non-Uri single
        // value out.
        if (single instanceof Uri) {
            uris.add(single);
        }
        if (list != null) {
            for (Object uri : list) {
                // Null elements in the list are skipped, so the result holds only non-null items.
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        return uris;
    }

    // The provider's display name, else the URI's last segment. A picked folder is named by its
    // root document.
    public String queryDisplayName(Uri uri) {
        // For a tree URI the query goes to the URI of its root document, so a picked folder named
        // "Trip: May" yields that name.
        Uri documentUri = DocumentsContract.isTreeUri(uri) ? DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)) : uri;
        try (Cursor cursor = getContentResolver().query(documentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor, no row, a null column or a blank name all fall through to the last
            // path segment.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String name = cursor.getString(0);
                if (!StringHelper.isBlank(name)) {
                    return name;
                }
            }
        } catch (Exception e) {
            // Providers that can't be asked fall back to the URI itself.
        }
        // Uri.getLastPathSegment returns null for a URI without a path, so the result can be null.
        return uri.getLastPathSegment();
    }

    // Characters that a file name can't hold become "_"; a blank name becomes "file".
    public static String sanitizeFileName(String name) {
        // Backslash, slash, colon, *, ?, double quote, <, >, | and control characters 0 to 31
        // become "_" before trimming; for example "Trip: May" becomes "Trip_ May".
        String cleaned = name == null ? "" : StringHelper.trim(name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_")).toString();
        return cleaned.isEmpty() ? "file" : cleaned;
    }

    // A file named name in folder that does not exist yet: "a.txt", then "a (1).txt", "a (2).txt".
    private static File uniqueFile(File folder, String name) {
        File file = new File(folder, name);
        // dot > 0 treats a leading dot as part of the base, so ".env" becomes ".env (1)", and a
        // name without an extension gets the suffix at its end.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // i starts at 1 and rises only while the candidate exists, so the lowest free number is
        // taken.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, base + " (" + i + ")" + extension);
        }
        return file;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        // Both streams are closed on return or failure, so callers pass freshly opened streams and
        // must not use them afterwards.
        try (InputStream in = input; OutputStream out = output) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public Map copyDocumentToFile(Uri uri, File folder, String name, String relativePath) throws IOException {
        ContentResolver resolver = getContentResolver();
        // The input is opened before any folder is made, so an unreadable URI leaves no empty
        // directories behind.
        InputStream input = resolver.openInputStream(uri);
        if (input == null) {
            throw new IOException("无法读取 " + uri);
        }
        // An empty relativePath writes straight into folder; otherwise mkdirs creates
        // folder/relativePath with its parents.
        File target = relativePath.isEmpty() ? folder : new File(folder, relativePath);
        target.mkdirs();
        // The provider's name is sanitized, then made unique, so two picks named "a.txt" end up as
        // "a.txt" and "a (1).txt".
        File file = uniqueFile(target, sanitizeFileName(name));
        copy(input, new FileOutputStream(file));
        // The source URI's type is preferred over the stored name's extension; octet-stream is the
        // last fallback.
        String mimeType = typeOf(uri, file.getName());
        return buildFileEntry(file, relativePath, mimeType == null ? "application/octet-stream" : mimeType);
    }

    // Lists the document's children; files are copied under relativePath, folders are walked
    // with their names added to it.
    public List copyTreeDocuments(Uri treeUri, Uri documentUri, File folder, String relativePath) throws IOException {
        ArrayList entries = new ArrayList();
        // Children are listed through treeUri; documentUri only supplies the parent's document id.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(documentUri));
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(childrenUri, columns, null, null, null)) {
            // A null cursor simply yields no entries.
            while (cursor != null && cursor.moveToNext()) {
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0));
                String name = cursor.getString(1);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    // Folder names are sanitized like file names and joined with "/"; for example
                    // "Trip: May" then "Day 1" gives "Trip_ May/Day 1".
                    String childPath = sanitizeFileName(name);
                    entries.addAll(copyTreeDocuments(treeUri, childUri, folder, relativePath.isEmpty() ? childPath : relativePath + "/" + childPath));
                } else {
                    // Every file goes under the same base folder, placed by its relativePath. A
                    // failed copy throws out of the whole walk, so the entries gathered so far are
                    // not returned.
                    entries.add(copyDocumentToFile(childUri, folder, name, relativePath));
                }
            }
        }
        return entries;
    }

    public ArrayList exportInstalledApks(ArrayList apps) throws IOException {
        // Each call gets its own random folder under the cache, so separate exports never collide;
        // uniqueFile separates equal labels within one call.
        File folder = new File(getCacheDir(), "nearflow_selection/" + UUID.randomUUID());
        folder.mkdirs();
        ArrayList entries = new ArrayList();
        for (Object item : apps) {
            // Every item must be an InstalledApp; anything else throws ClassCastException.
            InstalledApp installedApp = (InstalledApp) item;
            File file = uniqueFile(folder, sanitizeFileName(installedApp.label) + ".apk");
            // The FileInputStream is built first, so a missing sourceDir throws before the output
            // file is created; PickerTest expects app_export_failed in that case.
            copy(new FileInputStream(installedApp.applicationInfo.sourceDir), new FileOutputStream(file));
            // APK entries always get an empty relativePath and APK_MIME.
            entries.add(buildFileEntry(file, "", APK_MIME));
        }
        return entries;
    }

    // Saves into Downloads/NearFlow/relativePath. From API 29 on through MediaStore, returning the
    // content URI; before, into the public folder, returning the file's path.
    public String saveToDownloads(File source, String name, String relativePath, String mimeType) throws IOException {
        // Segments are mapped by StringMapper and appended after "NearFlow". Blank segments, such
        // as those from "a//b" or a leading "/", are skipped.
        StringBuilder folder = new StringBuilder("NearFlow");
        StringMapper mapper = new StringMapper();
        for (String segment : relativePath.split("/")) {
            if (!StringHelper.isBlank(segment)) {
                folder.append('/').append(mapper.apply(segment));
            }
        }
        // The source is opened first, so that a missing one leaves nothing behind in Downloads.
        InputStream input = new FileInputStream(source);
        // From API 29 a MediaStore row is inserted with a RELATIVE_PATH such as
        // "Download/NearFlow/Trip", and the copy is written to its URI.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + folder);
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // The input opened above is closed here, because copy, which would otherwise close
                // it, is never reached.
                input.close();
                throw new IOException("无法创建下载文件");
            }
            copy(input, getContentResolver().openOutputStream(uri));
            return uri.toString();
        }
        // Before API 29 the file goes straight into the public Downloads folder; a file of the
        // same name is replaced, since FileOutputStream truncates it.
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder.toString());
        target.mkdirs();
        File file = new File(target, name);
        copy(input, new FileOutputStream(file));
        return file.getAbsolutePath();
    }

    // A string with a scheme is parsed as it is; a bare path becomes a file URI.
    public Uri resolveUri(String value) {
        Uri uri = Uri.parse(value);
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(value));
    }

    public String resolveMimeType(Uri uri, String name, String requested) {
        if (!StringHelper.isBlank(requested) && !requested.equals("*/*")) {
            return requested;
        }
        if (StringHelper.isApkName(name)) {
            return APK_MIME;
        }
        String type = typeOf(uri, name);
        return type == null ? "*/*" : type;
    }

    // The resolver's type for uri, else the type of the name's extension, else null.
    private String typeOf(Uri uri, String name) {
        // The resolver's answer is preferred even when the name's extension would suggest another
        // type.
        String type = getContentResolver().getType(uri);
        int dot = name.lastIndexOf('.');
        // A name without a dot gives the resolver's answer or null. Otherwise the lowercased
        // extension is looked up, so "A.PDF" finds "pdf" and "b.md" finds "md".
        if (type != null || dot < 0) {
            return type;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    // Starts the system's package installer for the APK at uri.
    public void installPackage(Uri uri, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        // The URI is also placed in ClipData, which the read grant covers along with the data URI.
        intent.setClipData(ClipData.newRawUri(name, uri));
        // Without this flag the installer could not read a content URI that this app owns.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity throws ActivityNotFoundException when no app handles the intent, and
        // nothing here catches it.
        startActivity(intent);
    }
}
