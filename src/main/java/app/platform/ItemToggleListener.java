package app.platform;

import android.view.View;
import android.widget.AdapterView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Mirrors row clicks into selectedPackages. position indexes the filtered list in visibleApps,
 * not the full app list, so that holder must match the adapter rows.
 */
public final class ItemToggleListener implements AdapterView.OnItemClickListener {

    public final AtomicReference visibleApps;
    public final LinkedHashSet selectedPackages;

    public ItemToggleListener(AtomicReference visibleApps, LinkedHashSet selectedPackages) {
        this.visibleApps = visibleApps;
        this.selectedPackages = selectedPackages;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        InstalledApp installedApp = (InstalledApp) ((List) this.visibleApps.get()).get(position);
        // A click on a selected package removes it, and otherwise adds it.
        if (this.selectedPackages.contains(installedApp.packageName)) {
            this.selectedPackages.remove(installedApp.packageName);
        } else {
            this.selectedPackages.add(installedApp.packageName);
        }
    }
}
