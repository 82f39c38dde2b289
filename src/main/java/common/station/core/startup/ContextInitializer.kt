/*
 * Registers a single default-network callback, and each gain or loss of the default network posts
 * a new NetEvent to the default EventBus. The event carries no state, so subscribers must check
 * connectivity themselves. Calling init again registers a second callback and doubles every event.
 */
package common.station.core.startup

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.meltabex.station01.event.NetEvent
import org.greenrobot.eventbus.EventBus

/** Start-up that waits for consent: network changes become NetEvents for the live sockets. */
object ContextInitializer {
    @JvmStatic
    fun init(ctx: Context) {
        // Where no connectivity service is returned, nothing is registered and no NetEvent is ever
        // posted.
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                EventBus.getDefault().post(NetEvent())
            }

            override fun onLost(network: Network) {
                EventBus.getDefault().post(NetEvent())
            }
        })
    }
}
