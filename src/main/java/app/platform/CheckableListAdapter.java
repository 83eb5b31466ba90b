/*
 * Adapter for the app picker rows that paints text white when a row is a TextView and always makes
 * the row background transparent, so rows stay readable on the black dialog built by
 * SelectionTask.
 */
package app.platform;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class CheckableListAdapter extends ArrayAdapter {
    public CheckableListAdapter(Context context, int resource, List items) {
        super(context, resource, items);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Throws NullPointerException when parent is null, before any row view is built.
        parent.getClass();
        View view = super.getView(position, convertView, parent);
        TextView textView = view instanceof TextView ? (TextView) view : null;
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
        }
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }
}
