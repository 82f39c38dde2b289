package common.station.core.startup

import android.app.Application
import com.umeng.commonsdk.UMConfigure

/** Start-up that waits for consent: the analytics SDK. */
object ApplicationInitializer {
    @JvmStatic
    fun init(app: Application) {
        UMConfigure.init(app, null, null, UMConfigure.DEVICE_TYPE_PHONE, null)
    }
}
