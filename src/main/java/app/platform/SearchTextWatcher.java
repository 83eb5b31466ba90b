/*
 * Filters the picker's app list as the search text changes. It selects the matching apps,
 * publishes them through the shared visibleApps holder, rebuilds the adapter rows from that list,
 * and then re-applies check marks from selectedPackages. The full list in apps is only read, never
 * changed, so clearing the query restores every row.
 */
package app.platform;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import app.strings.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class SearchTextWatcher implements TextWatcher {

    public final AtomicReference visibleApps;
    public final List apps;
    public final CheckableListAdapter adapter;
    public final ListView listView;
    public final LinkedHashSet selectedPackages;

    public SearchTextWatcher(AtomicReference visibleApps, List apps, CheckableListAdapter adapter, ListView listView, LinkedHashSet selectedPackages) {
        this.visibleApps = visibleApps;
        this.apps = apps;
        this.adapter = adapter;
        this.listView = listView;
        this.selectedPackages = selectedPackages;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // A null sequence is treated as empty text, which shows the full list.
        String text;
        if (charSequence != null) {
            text = charSequence.toString();
        } else {
            text = null;
        }
        if (text == null) {
            text = "";
        }
        // Trimming and lowering with Locale.ROOT make the match case-insensitive. "  MAP " becomes
        // "map", which matches a label "Maps" or any package name containing "map".
        String query = StringHelper.trim(text).toString().toLowerCase(Locale.ROOT);
        Iterable filtered = this.apps;
        if (query.length() != 0) {
            // Match the query against label or package name.
            ArrayList matches = new ArrayList();
            for (Object item : filtered) {
                InstalledApp installedApp = (InstalledApp) item;
                String label = installedApp.label.toLowerCase(Locale.ROOT);
                // The label is tested first and the package name only when the label misses, so
                // each app is added at most once.
                if (label.contains(query)) {
                    matches.add(item);
                } else {
                    String packageName = installedApp.packageName.toLowerCase(Locale.ROOT);
                    if (packageName.contains(query)) {
                        matches.add(item);
                    }
                }
            }
            filtered = matches;
        }
        // The list in visibleApps is replaced before rows are rebuilt, so row positions and
        // ItemToggleListener lookups refer to the same list.
        this.visibleApps.set(filtered);
        this.adapter.clear();
        Iterable visible = (Iterable) this.visibleApps.get();
        // Rows use the same label, newline, package format as the initial rows built in
        // SelectionTask.
        ArrayList rows = new ArrayList();
        Iterator it = visible.iterator();
        while (it.hasNext()) {
            InstalledApp installedApp = (InstalledApp) it.next();
            rows.add(installedApp.label + "\n" + installedApp.packageName);
        }
        this.adapter.addAll(rows);
        // ListView check states are kept by row position, so after the rows change they may sit on
        // other apps. The posted SelectionTask mode 1 later resets every visible row from
        // selectedPackages.
        this.adapter.notifyDataSetChanged();
        // Restore check marks for the filtered rows.
        this.listView.post(new SelectionTask(this.visibleApps, this.listView, this.selectedPackages, 1));
    }
}
