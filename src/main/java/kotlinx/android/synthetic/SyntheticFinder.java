package kotlinx.android.synthetic;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import androidx.fragment.app.Fragment;

/**
 * Looks up the views behind the hand-written kotlinx.android.synthetic properties (one file per
 * layout under kotlinx/android/synthetic/main). Without nullability annotations, Kotlin sees the
 * result as a platform type, as it saw the properties the old Gradle plugin generated: a missing
 * view, or a fragment without a view, gives null.
 */
public final class SyntheticFinder {
    private SyntheticFinder() {}

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity a, int id) { return (T) a.findViewById(id); }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Dialog d, int id) { return (T) d.findViewById(id); }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View v, int id) { return v == null ? null : (T) v.findViewById(id); }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Fragment f, int id) {
        View v = f.getView();
        return v == null ? null : (T) v.findViewById(id);
    }
}
