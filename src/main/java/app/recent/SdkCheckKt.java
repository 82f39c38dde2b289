/*
 * Reports whether the device's API level is at least Nougat.
 */
package app.recent;

import android.os.Build;

public final class SdkCheckKt
{
    public static final boolean isNougatOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
