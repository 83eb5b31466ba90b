/*
 * Value type for one launchable app in the picker: the display label, the package name and the
 * ApplicationInfo it came from. Equality and hashing cover all three fields.
 */
package app.platform;

import android.content.pm.ApplicationInfo;

import java.util.Objects;

public final class InstalledApp {

    public final String label;
    public final String packageName;
    public final ApplicationInfo applicationInfo;

    public InstalledApp(String label, String packageName, ApplicationInfo applicationInfo) {
        // Throws NullPointerException on a null label, so label is never null after construction.
        label.getClass();
        this.label = label;
        this.packageName = packageName;
        this.applicationInfo = applicationInfo;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstalledApp)) {
            return false;
        }
        InstalledApp installedApp = (InstalledApp) obj;
        return Objects.equals(this.label, installedApp.label) && this.packageName.equals(installedApp.packageName) && this.applicationInfo.equals(installedApp.applicationInfo);
    }

    public final int hashCode() {
        // Equals ((label.hashCode() * 31) + packageName.hashCode()) * 31 +
        // applicationInfo.hashCode(). packageName and applicationInfo must be non-null here and in
        // equals.
        return this.applicationInfo.hashCode() + ((this.packageName.hashCode() + (this.label.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "InstalledApp(label=" + this.label + ", packageName=" + this.packageName + ", applicationInfo=" + this.applicationInfo + ")";
    }
}
