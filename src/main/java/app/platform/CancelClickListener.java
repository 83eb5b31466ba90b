package app.platform;

import android.content.DialogInterface;

import com.ppcub.nearflow.MainActivity;

/**
 * Handles the Cancel button by clearing pendingCallback and then passing u0.l_2.b to result.
 * Unlike DialogCancelListener, it does not check pendingCallback first.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final m0.k_2 result;

    public CancelClickListener(MainActivity activity, m0.k_2 result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity activity = this.activity;
        activity.pendingCallback = null;
        u0.l_2 unit = u0.l_2.b;
        this.result.d(unit);
    }
}
