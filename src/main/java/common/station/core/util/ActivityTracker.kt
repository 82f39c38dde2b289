package common.station.core.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.meltabex.station01.event.BackForegroundEvent
import org.greenrobot.eventbus.EventBus

/** Counts started activities and posts BackForegroundEvent when the app returns from the background. */
object ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var started = 0
    private var wasInBackground = false

    @JvmStatic
    fun get(): Application.ActivityLifecycleCallbacks = this

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0 && wasInBackground) {
            wasInBackground = false
            EventBus.getDefault().post(BackForegroundEvent())
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) wasInBackground = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
