package app.platform;

import android.content.DialogInterface;

import app.collection.EmptyValues;
import app.result.CallResult;

import com.ppcub.nearflow.MainActivity;

/**
 * Handles the Cancel button by clearing pendingCallback and then passing EmptyValues.LIST to
 * result. Unlike DialogCancelListener, it does not check pendingCallback first.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final CallResult result;

    public CancelClickListener(MainActivity activity, CallResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity activity = this.activity;
        activity.pendingCallback = null;
        this.result.success(EmptyValues.LIST);
    }
}
