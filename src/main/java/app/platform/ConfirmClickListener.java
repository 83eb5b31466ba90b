/*
 * Handles the picker dialog's positive button. It picks, from the full app list, the entries whose
 * package names are in the shared selection set. When any exist, it closes the dialog and exports
 * them on a new background thread through SelectionTask mode 2.
 */
package app.platform;

import android.app.AlertDialog;
import android.view.View;

import app.result.CallResult;

import com.ppcub.nearflow.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class ConfirmClickListener implements View.OnClickListener {

    public final AlertDialog dialog;
    public final List apps;
    public final LinkedHashSet selectedPackages;
    public final MainActivity activity;
    public final CallResult result;

    public ConfirmClickListener(AlertDialog dialog, MainActivity activity, LinkedHashSet selectedPackages, List apps, CallResult result) {
        this.dialog = dialog;
        this.apps = apps;
        this.selectedPackages = selectedPackages;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(View view) {
        // Iterating the full list rather than the filtered rows keeps apps that were selected
        // before a search hid them, in the list's sorted order.
        ArrayList selectedApps = new ArrayList();
        for (Object item : this.apps) {
            if (this.selectedPackages.contains(((InstalledApp) item).packageName)) {
                selectedApps.add(item);
            }
        }
        // Nothing selected: keep the dialog open.
        if (selectedApps.isEmpty()) {
            return;
        }
        // dismiss() does not fire the dialog's cancel listener, so only the export task answers
        // the result.
        this.dialog.dismiss();
        new Thread(new SelectionTask(this.activity, selectedApps, this.result, 2)).start();
    }
}
