package app.device;

import android.os.Build;

public class VendorChecker {

	public static boolean isXiaomi() {
		// Exact, case-sensitive match; any other spelling of the manufacturer returns false.
		return Build.MANUFACTURER.equals("Xiaomi");
	}
}
