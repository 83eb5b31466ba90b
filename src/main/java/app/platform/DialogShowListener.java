package app.platform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import app.result.CallResult;

import com.ppcub.nearflow.MainActivity;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Finishes dialog setup after show(). The button views only exist once the dialog is shown, so
 * their colors and the confirm listener are set here.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;
    public final List apps;
    public final LinkedHashSet selectedPackages;
    public final MainActivity activity;
    public final CallResult result;

    public DialogShowListener(AlertDialog dialog, MainActivity activity, LinkedHashSet selectedPackages, List apps, CallResult result) {
        this.dialog = dialog;
        this.apps = apps;
        this.selectedPackages = selectedPackages;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Window window = this.dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        // A click listener set on the positive button view replaces the one that would dismiss, so
        // ConfirmClickListener decides when to close.
        // White, so that the buttons can be read on the black window.
        this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener(this.dialog, this.activity, this.selectedPackages, this.apps, this.result));
    }
}
