/*
 * Answers the pending call with an empty list when the picker dialog is cancelled rather than
 * confirmed.
 */
package app.platform;

import android.content.DialogInterface;

import app.collection.EmptyValues;
import app.result.CallResult;

import com.ppcub.nearflow.MainActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final MainActivity activity;
    public final CallResult result;

    public DialogCancelListener(MainActivity activity, CallResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        // A null pendingCallback means the call was already settled, so the result is not answered
        // a second time.
        if (activity.pendingCallback != null) {
            activity.pendingCallback = null;
            this.result.success(EmptyValues.LIST);
        }
    }
}
