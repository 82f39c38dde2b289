package com.meltabex.station01.config

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.HeaderBean

/** Process-wide state that the start-up sets and the screens read. */
@SuppressLint("StaticFieldLeak")
object AppContext {
    @JvmStatic
    lateinit var context: Context
        private set

    /** True once the user has watched more than the threshold of video (set by App). */
    @JvmStatic
    var videoWatched = false

    /** Limited mode: the app runs without its chat (set from the cached chat status at start-up). */
    private var limitedMode = false

    /** The largest file a chat or tag message may carry (bytes). */
    @JvmStatic
    fun maxFileSize(): Long = 100L * 1024 * 1024

    /** Extra headers of the backup line, sent with every API request. */
    @JvmStatic
    val headers: MutableList<HeaderBean> = mutableListOf()

    /** The media hosts of the two storage areas (qiniu_url_1/2 of get_user); ImageUrls.reverseArea swaps them. */
    @JvmStatic
    val mediaHosts = arrayOfNulls<String>(2)

    @JvmStatic
    fun setQiniuUrl1(url: String?) { mediaHosts[0] = url }

    @JvmStatic
    fun setQiniuUrl2(url: String?) { mediaHosts[1] = url }

    /** The user's country_type of get_user, as the Me tab stores it. */
    private var countryType: String? = null

    @JvmStatic
    fun setCountryType(type: String?) { countryType = type }

    @JvmStatic
    fun countryType() = countryType

    @JvmStatic
    fun initialize(ctx: Context) {
        context = ctx.applicationContext
    }

    @JvmStatic
    fun get(): Context = context

    @JvmStatic
    fun initDbTag(limited: Boolean) {
        limitedMode = limited
    }

    @JvmStatic
    fun isLimitedMode() = limitedMode

    /** A match's detail without odds and analysis (nor private chat). */
    @JvmStatic
    fun isConch() = AppConfig.hideOdds()

    /** A match's detail without odds and analysis tabs (the app without its chat). */
    @JvmStatic
    fun isSimpleMode() = limitedMode

    /** A live room's chat is closed while the app runs without its chat. */
    @JvmStatic
    fun isRoomClosed() = limitedMode

    /** The signed-in user's role (get_user role; 5 = an assistant); 1, 2, 5 and a room's own anchor (3) may moderate a room. */
    private var role = 0

    @JvmStatic
    fun setRole(r: Int) { role = r }

    @JvmStatic
    fun userType() = role

    /** The part of the start-up that waits for consent: device identifiers may be read from now on. */
    @JvmStatic
    fun initAfterPrivacy(app: Application) {
        App.deviceId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
