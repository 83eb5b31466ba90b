/*
 * Runnable for steps of the app picker and share flows, chosen by mode, with first and second
 * holding that mode's arguments. SelectionTask posts modes 0, 1 and 4 to the UI thread, and they
 * only deliver a finished value or error to a CallResult. Mode 2 lists launchable apps and hands
 * the sorted list to SelectionTask mode 0 on the UI thread, which opens the picker. The default
 * mode reads text and URIs from a share intent, copies the files into the cache and queues the
 * resulting entries on the activity.
 */
package app.platform;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import app.collection.ListCopies;
import app.result.CallResult;
import app.strings.StringHelper;

import com.ppcub.nearflow.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class PickerTask implements Runnable {

    // Selects which action run() performs.
    public final int mode;
    public final Object first;
    public final Object second;

    public PickerTask(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object second = this.second;
        Object first = this.first;
        // The casts in each case fix the argument order. Modes 0, 1, 3 and 4 take the CallResult
        // first; mode 2 takes the activity and then the result; the default mode takes the
        // activity and then the intent. A wrong pairing throws ClassCastException.
        switch (mode) {
            case 0: {
                CallResult result = (CallResult) first;
                ArrayList entries = (ArrayList) second;
                result.success(entries);
                return;
            }
            // Error reply used when SelectionTask fails to copy picked documents.
            case 1: {
                CallResult result = (CallResult) first;
                Exception error = (Exception) second;
                String message = error.getMessage();
                if (message == null) {
                    message = "无法读取选择内容";
                }
                result.error("picker_read_failed", message, null);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) first;
                CallResult result = (CallResult) second;
                try {
                    // Collect all launchable apps.
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    // From API 33 the flags overload supplied by ApiCompat is used; older versions
                    // pass 0.
                    Iterable<ResolveInfo> resolveInfos = Build.VERSION.SDK_INT >= 33 ? activity.getPackageManager().queryIntentActivities(intent, ApiCompat.getResolveFlags()) : activity.getPackageManager().queryIntentActivities(intent, 0);
                    ArrayList apps = new ArrayList();
                    Iterator it = resolveInfos.iterator();
                    while (it.hasNext()) {
                        ApplicationInfo applicationInfo = ((ResolveInfo) it.next()).activityInfo.applicationInfo;
                        String label = applicationInfo.loadLabel(activity.getPackageManager()).toString();
                        // A null package name throws here and lands in the catch, which reports
                        // the whole listing as failed.
                        String packageName = Objects.requireNonNull(applicationInfo.packageName);
                        apps.add(new InstalledApp(label, packageName, applicationInfo));
                    }
                    // Keep only the first entry per package.
                    HashSet seenPackages = new HashSet();
                    ArrayList uniqueApps = new ArrayList();
                    Iterator appIterator = apps.iterator();
                    while (appIterator.hasNext()) {
                        Object next = appIterator.next();
                        if (seenPackages.add(((InstalledApp) next).packageName)) {
                            uniqueApps.add(next);
                        }
                    }
                    List sortedApps;
                    Comparator labelComparator = new LabelComparator();
                    // Lists of zero or one entry are copied without sorting. Larger ones are
                    // sorted by LabelComparator into a fixed-size list backed by the array.
                    if (uniqueApps.size() <= 1) {
                        sortedApps = ListCopies.toList(uniqueApps);
                    } else {
                        Object[] array = uniqueApps.toArray(new Object[0]);
                        if (array.length > 1) {
                            Arrays.sort(array, labelComparator);
                        }
                        List asList = Arrays.asList(array);
                        sortedApps = asList;
                    }
                    // SelectionTask mode 0 answers at once with an empty list when the list is
                    // empty; otherwise it opens the picker.
                    activity.runOnUiThread(new SelectionTask(activity, sortedApps, result, 0));
                    return;
                } catch (Exception e) {
                    // pendingCallback is cleared before the error is posted, as SelectionTask does
                    // on its own exits.
                    activity.pendingCallback = null;
                    activity.runOnUiThread(new ErrorReporter(result, e, 1));
                    return;
                }
            }
            case 3: {
                CallResult result = (CallResult) first;
                String value = (String) second;
                result.success(value);
                return;
            }
            // Delivers the exported APK entries built by SelectionTask mode 2.
            case 4: {
                CallResult result = (CallResult) first;
                ArrayList entries = (ArrayList) second;
                result.success(entries);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) first;
                Intent intent = (Intent) second;
                try {
                    ArrayList entries = new ArrayList();
                    // Prefer processed text, fall back to plain shared text.
                    CharSequence processTextExtra = intent.getCharSequenceExtra("android.intent.extra.PROCESS_TEXT");
                    String processText = processTextExtra != null ? processTextExtra.toString() : null;
                    String trimmedProcessText = processText != null ? StringHelper.trim(processText).toString() : null;
                    String sharedText;
                    // Blank processed text counts as absent. A PROCESS_TEXT of "  " trims to
                    // empty, so TEXT is read instead, and an empty trimmed TEXT leaves sharedText
                    // null.
                    if (trimmedProcessText == null || trimmedProcessText.length() == 0) {
                        CharSequence textExtra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
                        String text = textExtra != null ? textExtra.toString() : null;
                        String trimmedText = text != null ? StringHelper.trim(text).toString() : null;
                        sharedText = (trimmedText == null || trimmedText.length() <= 0) ? null : trimmedText;
                    } else {
                        sharedText = trimmedProcessText;
                    }
                    if (sharedText != null) {
                        entries.add(MainActivity.buildTextEntry(sharedText, "分享文字"));
                    }
                    ArrayList uris = MainActivity.extractUris(intent);
                    if (!uris.isEmpty()) {
                        // Each share gets its own cache folder named by a random UUID, so
                        // same-named files from different shares don't overwrite each other.
                        File folder = new File(activity.getCacheDir(), "nearflow_selection/" + UUID.randomUUID());
                        folder.mkdirs();
                        // The LinkedHashSet drops repeated URIs while keeping first-seen order, so
                        // a URI listed twice is copied once.
                        Iterable uniqueUris = ListCopies.toList(new LinkedHashSet(uris));
                        ArrayList copied = new ArrayList();
                        for (Uri uri : (Iterable<Uri>) uniqueUris) {
                            copied.add(activity.copyDocumentToFile(uri, folder, activity.queryDisplayName(uri), ""));
                        }
                        entries.addAll(copied);
                    }
                    // An intent with neither text nor URIs queues nothing.
                    if (!entries.isEmpty()) {
                        activity.queueItems(entries);
                    }
                    return;
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = e.getClass().getSimpleName();
                    }
                    activity.queueItems(Collections.singletonList(MainActivity.buildTextEntry("NearFlow 无法读取分享内容：" + message, "分享失败")));
                    return;
                }
            }
        }
    }
}
