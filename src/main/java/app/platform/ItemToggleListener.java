package app.platform;

import android.view.View;
import android.widget.AdapterView;

import com.ppcub.nearflow.MainActivity;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Mirrors row clicks into selectedPackages. position indexes the filtered list in visibleApps.b,
 * not the full app list, so that holder must match the adapter rows.
 */
public final class ItemToggleListener implements AdapterView.OnItemClickListener {

    public final f1.k_2 visibleApps;
    public final LinkedHashSet selectedPackages;

    public ItemToggleListener(f1.k_2 visibleApps, LinkedHashSet selectedPackages) {
        this.visibleApps = visibleApps;
        this.selectedPackages = selectedPackages;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        int flags = MainActivity.defaultFlags;
        InstalledApp installedApp = (InstalledApp) ((List) this.visibleApps.b).get(position);
        // A click on a selected package removes it, and otherwise adds it.
        if (this.selectedPackages.contains(installedApp.packageName)) {
            this.selectedPackages.remove(installedApp.packageName);
        } else {
            this.selectedPackages.add(installedApp.packageName);
        }
    }
}
