/*
 * Reports whether the app may draw overlay windows above other apps.
 */
package app.device;

import android.content.Context;
import android.provider.Settings;

public class OverlayPermission {
	
	public static boolean canDrawOverlays(Context context) {
		return Settings.canDrawOverlays(context);
	}

}
