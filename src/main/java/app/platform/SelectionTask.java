/*
 * Runnable whose mode picks one step of the app picker or document copy flow, with first, second
 * and third holding that mode's arguments. Mode 0 builds and shows the picker dialog, wiring one
 * selection set and one visibleApps holder into ItemToggleListener, SearchTextWatcher,
 * DialogShowListener and the cancel listeners. Mode 1 re-applies check marks to the visible rows.
 * Mode 2 exports the chosen apps, and the default mode copies picked documents into the cache;
 * both post their outcome to the UI thread through PickerTask or ErrorReporter.
 */
package app.platform;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.collection.EmptyValues;
import app.result.CallResult;

import com.ppcub.nearflow.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class SelectionTask implements Runnable {

    // Selects which action run() performs.
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Arguments come first and mode last, the reverse of PickerTask's constructor.
     */
    public SelectionTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (mode) {
            case 0: {
                final MainActivity activity = (MainActivity) first;
                final List apps = (List) second;
                final CallResult result = (CallResult) third;
                // An empty list is answered at once with an empty list, and no dialog opens.
                if (apps.isEmpty()) {
                    activity.pendingCallback = null;
                    result.success(EmptyValues.LIST);
                    return;
                }
                // Holds package names rather than row positions, so choices survive filtering.
                // ItemToggleListener toggles it, and ConfirmClickListener and mode 1 read it.
                final LinkedHashSet selectedPackages = new LinkedHashSet();
                // visibleApps holds the list currently shown. Row positions index into it, so
                // ItemToggleListener and SearchTextWatcher share this holder instead of the full
                // apps list.
                final AtomicReference visibleApps = new AtomicReference();
                visibleApps.set(apps);
                final LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(Color.BLACK);
                // Converts dp to pixels with the screen density; at density 2.0 the 20 dp side
                // padding is 40 px and the 12 dp top padding is 24 px.
                int horizontalPadding = (int) (20 * layout.getResources().getDisplayMetrics().density);
                layout.setPadding(horizontalPadding, (int) (12 * layout.getResources().getDisplayMetrics().density), horizontalPadding, 0);
                final EditText searchField = new EditText(activity);
                searchField.setHint("搜索应用名称或包名");
                searchField.setSingleLine(true);
                searchField.setTextColor(Color.WHITE);
                searchField.setHintTextColor(Color.LTGRAY);
                searchField.setBackgroundColor(Color.rgb(35, 35, 35));
                searchField.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
                // Only the left slot holds an icon, so the null checks skip the other three slots
                // while the icon is tinted white.
                Drawable[] compoundDrawables = searchField.getCompoundDrawables();
                for (Drawable drawable : compoundDrawables) {
                    if (drawable != null) {
                        drawable.setTint(Color.WHITE);
                    }
                }
                searchField.setCompoundDrawablePadding((int) (8 * searchField.getResources().getDisplayMetrics().density));
                final ListView listView = new ListView(activity);
                // In multiple choice mode the ListView toggles a row's own check mark on each click.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setDividerHeight(1);
                listView.setDivider(new ColorDrawable(Color.DKGRAY));
                listView.setBackgroundColor(Color.BLACK);
                // Each row shows the label and package on two lines. SearchTextWatcher builds
                // filtered rows the same way.
                Iterable iterable = (Iterable) visibleApps.get();
                ArrayList rows = new ArrayList();
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    InstalledApp installedApp = (InstalledApp) it.next();
                    rows.add(installedApp.label + "\n" + installedApp.packageName);
                }
                // The multiple-choice row layout draws the check mark that the ListView toggles;
                // CheckableListAdapter only recolors the row.
                final CheckableListAdapter adapter = new CheckableListAdapter(activity, android.R.layout.simple_list_item_multiple_choice, new ArrayList(rows));
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new ItemToggleListener(visibleApps, selectedPackages));
                // SearchTextWatcher gets the full apps list, so every query filters from all apps
                // and not from the previous result.
                searchField.addTextChangedListener(new SearchTextWatcher(visibleApps, apps, adapter, listView, selectedPackages));
                layout.addView(searchField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The list height is fixed at 420 dp.
                layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (420 * activity.getResources().getDisplayMetrics().density)));
                // Title padding is 24 dp on three sides and half that below; at density 3.0 that
                // is 72 px and 36 px.
                int titlePadding = (int) (24 * activity.getResources().getDisplayMetrics().density);
                TextView title = new TextView(activity);
                title.setText("选择要发送的 APP");
                title.setTextSize(20.0f);
                title.setTextColor(Color.WHITE);
                title.setBackgroundColor(Color.BLACK);
                title.setPadding(titlePadding, titlePadding, titlePadding, titlePadding / 2);
                // The positive button gets its listener in onShow so it can keep the dialog open.
                final AlertDialog dialog = new AlertDialog.Builder(activity).setCustomTitle(title).setView(layout).setNegativeButton("取消", new CancelClickListener(activity, result)).setPositiveButton("确定", null).create();
                // DialogShowListener receives the full apps list, so ConfirmClickListener can
                // return apps that were selected and then hidden by a search.
                dialog.setOnShowListener(new DialogShowListener(dialog, activity, selectedPackages, apps, result));
                // A cancel, such as a back press, goes to DialogCancelListener, while the Cancel
                // button goes to CancelClickListener.
                dialog.setOnCancelListener(new DialogCancelListener(activity, result));
                dialog.show();
                return;
            }
            case 1: {
                AtomicReference visibleApps = (AtomicReference) first;
                ListView listView = (ListView) second;
                Set selectedPackages = (LinkedHashSet) third;
                // Walks visibleApps in order, so index matches the row positions of the current
                // adapter. If only the second visible app's package is selected, row 1 is checked
                // and every other row is cleared.
                int index = 0;
                for (Object item : (Iterable) visibleApps.get()) {
                    int nextIndex = index + 1;
                    // Guards the int counter: if it wrapped past Integer.MAX_VALUE it would turn
                    // negative, and the loop stops with an exception instead.
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    listView.setItemChecked(index, selectedPackages.contains(((InstalledApp) item).packageName));
                    index = nextIndex;
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) first;
                ArrayList apps = (ArrayList) second;
                CallResult result = (CallResult) third;
                try {
                    // Runs on the thread started by ConfirmClickListener; the reply is posted with
                    // runOnUiThread.
                    ArrayList exportedApks = activity.exportInstalledApks(apps);
                    // pendingCallback is cleared on both success and failure, before the result is
                    // posted.
                    activity.pendingCallback = null;
                    activity.runOnUiThread(new PickerTask(4, result, exportedApks));
                    return;
                } catch (Exception e) {
                    activity.pendingCallback = null;
                    activity.runOnUiThread(new ErrorReporter(result, e, 2));
                    return;
                }
            }
            default: {
                MainActivity activity = (MainActivity) first;
                List uris = (List) second;
                CallResult result = (CallResult) third;
                try {
                    // A fresh random folder per pick keeps files from separate picks apart.
                    File folder = new File(activity.getCacheDir(), "nearflow_selection/" + UUID.randomUUID());
                    folder.mkdirs();
                    ArrayList entries = new ArrayList();
                    Iterator it = uris.iterator();
                    while (it.hasNext()) {
                        Uri uri = (Uri) it.next();
                        List copied;
                        if (DocumentsContract.isTreeUri(uri)) {
                            // A picked folder is copied recursively.
                            String displayName = activity.queryDisplayName(uri);
                            // A tree URI alone does not address a document. Building the URI from
                            // its tree document ID targets the picked folder's root, and the
                            // display name is sanitized before it becomes a folder name.
                            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                            copied = activity.copyTreeDocuments(uri, documentUri, folder, MainActivity.sanitizeFileName(displayName));
                        } else {
                            // A single document becomes a one-entry list, so both branches feed
                            // addAll the same way.
                            copied = Collections.singletonList(activity.copyDocumentToFile(uri, folder, activity.queryDisplayName(uri), ""));
                        }
                        entries.addAll(copied);
                    }
                    // Entries follow the order of uris, with each folder's entries grouped in
                    // place.
                    activity.runOnUiThread(new PickerTask(0, result, entries));
                    return;
                } catch (Exception e) {
                    // A single failing URI leaves the reply with no entries at all and reports
                    // picker_read_failed.
                    activity.runOnUiThread(new PickerTask(1, result, e));
                    return;
                }
            }
        }
    }
}
