package common.station.core.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.meltabex.station01.event.BackForegroundEvent
import org.greenrobot.eventbus.EventBus

/** Counts started activities and posts BackForegroundEvent when the app returns from the background; keeps the
 *  created activities so one can be closed by its class's simple name. */
object ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var started = 0
    private var wasInBackground = false
    private val created = mutableListOf<Activity>()

    @JvmStatic
    fun get(): Application.ActivityLifecycleCallbacks = this

    @JvmStatic
    fun getInstance() = this

    /** Closes the open activities whose class is named [simpleName]. */
    fun finishActivity(simpleName: String) = created.filter { it.javaClass.simpleName == simpleName }.forEach { it.finish() }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0 && wasInBackground) {
            wasInBackground = false
            EventBus.getDefault().post(BackForegroundEvent())
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) wasInBackground = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        created += activity
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        created -= activity
    }
}
