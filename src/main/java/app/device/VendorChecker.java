/*
 * Identifies the device manufacturer from Build.MANUFACTURER. The first check is case-sensitive,
 * the others ignore case, and isMiui just repeats the first check.
 */
package app.device;

import android.os.Build;

public class VendorChecker {

	public static boolean isXiaomi() {
		return Build.MANUFACTURER.equals("Xiaomi");
	}

	public static boolean isMiui() {
		return isXiaomi();
	}

	public static boolean isHuawei() {
		return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
	}

	public static boolean isOppo() {
		return Build.MANUFACTURER.equalsIgnoreCase("OPPO");
	}

	public static boolean isVivo() {
		return Build.MANUFACTURER.equalsIgnoreCase("vivo");
	}

	public static boolean isOnePlus() {
		return Build.MANUFACTURER.equalsIgnoreCase("OnePlus");
	}
}
