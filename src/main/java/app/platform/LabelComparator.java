/*
 * Orders InstalledApp entries by label, ignoring case. Lowering with Locale.ROOT keeps the order
 * independent of the device language; "apple" sorts before "Banana".
 */
package app.platform;

import java.util.Comparator;
import java.util.Locale;

public final class LabelComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        String firstLabel = ((InstalledApp) first).label.toLowerCase(Locale.ROOT);
        String secondLabel = ((InstalledApp) second).label.toLowerCase(Locale.ROOT);
        if (firstLabel == secondLabel) {
            return 0;
        }
        return firstLabel.compareTo(secondLabel);
    }
}
