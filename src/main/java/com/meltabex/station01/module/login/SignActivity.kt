/*
 * Runs the phone-number sign-up screen. It loads an image captcha, requests an SMS code using that
 * captcha, and then submits the registration form. Click handlers check the inputs and call
 * handleStep with a numeric step code, which sends the matching network request and updates the
 * loading layout from its callbacks. The captcha response supplies captchaKey, which the SMS
 * request sends back. ResendTimer locks the send button for a 60-second countdown after an SMS
 * succeeds, and a successful registration resets and commits the stores, opens
 * LoginStatusCallActivity and closes this screen.
 */
package com.meltabex.station01.module.login

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.text.Html
import android.text.method.HideReturnsTransformationMethod
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.colorful.library.widget.TransLayout
import lib.common.util.file.FileStorage
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseEmptyActivity
import com.meltabex.station01.entity.Base64ResultData
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.module.other.PrivacyWebAct
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.store.AccountStore
import com.meltabex.station01.store.SessionStore
import app.login.LoginUtil
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import com.meltabex.station01.widget.CustomCheckImageView
import com.umeng.analytics.MobclickAgent

import okhttp3.FormBody

import org.jetbrains.anko.startActivity

import kotlin.random.Random

class SignActivity : BaseEmptyActivity() {

    // 倒计时重发
    private lateinit var timer: ResendTimer
    // 验证码对应key
    private var captchaKey: String? = null

    private var codeSent = false

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClicked(v: View) {
        finish()
    }

    /**
     * If the phone field is empty, the tap does nothing and shows no toast. Otherwise the trimmed
     * phone must be 11 digits, starting with 1 and then a digit from 3 to 9 (13812345678 passes,
     * 12812345678 fails), and the image code must be non-empty before step 4 sends the SMS.
     */
    private fun onSendSmsClicked(v: View) {
        if (!FileStorage.isEmpty(findViewById<EditText>(R.id.et_phone), 0)) {
            val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
            if (!phone.matches("[1][3456789]\\d{9}".toRegex())) {
                showToast("手机号错误")
                return
            }
            val imgCode = findViewById<EditText>(R.id.et_image_code).text.toString().trim()
            if (imgCode.isEmpty()) {
                showToast("请输入图形验证码")
                return
            }
            handleStep(4)
        }
    }

    /**
     * Step 1 fetches a new captcha. The captcha image is shown on this same refresh view, so
     * tapping the image replaces both the picture and captchaKey.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onRefreshCaptchaClicked(v: View) {
        handleStep(1)
    }

    /**
     * Checks the fields in a fixed order: nickname, phone, password, confirmation, SMS code, then
     * the agreement box. It stops at the first failure and shows that field's toast. The passwords
     * are compared after trimming, so "abc " and "abc" count as equal. The same phone pattern as
     * the SMS button must then match before step 3 registers.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onRegisterClicked(v: View) {
        if (FileStorage.isEmpty(findViewById<EditText>(R.id.et_nickname), 0)) {
            showToast("请输入昵称")
            return
        }

        if (FileStorage.isEmpty(findViewById<EditText>(R.id.et_phone), 0)) {
            showToast("请输入手机号")
            return
        }
        if (FileStorage.isEmpty(findViewById<EditText>(R.id.et_pwd), 0)) {
            showToast("请输入密码")
            return
        }
        if (FileStorage.isEmpty(findViewById<EditText>(R.id.et_confirm_pwd), 0)) {
            showToast("请再次输入密码")
            return
        }
        if (FileStorage.isEmpty(findViewById<EditText>(R.id.et_verify_code), 0)) {
            showToast("请输入验证码")
            return
        }
        // Agreement is read from the view's selected flag, which onAgreeToggleClicked flips on
        // each tap.
        if (!findViewById<CustomCheckImageView>(R.id.iv_agree).isSelected) {
            showToast("请先同意使用协议和隐私政策")
            return
        }

        if (!FileStorage.isEmpty(findViewById<EditText>(R.id.et_pwd), 0)) {
            if (FileStorage.isEmpty(findViewById<EditText>(R.id.et_confirm_pwd), 0)) {
                return
            }
            if (FileStorage.isEmpty(findViewById<EditText>(R.id.et_phone), 0)) {
                return
            }
            if (FileStorage.isEmpty(findViewById<EditText>(R.id.et_verify_code), 0)) {
                return
            }
            if (findViewById<EditText>(R.id.et_pwd).text.toString().trim() != findViewById<EditText>(
                    R.id.et_confirm_pwd
                ).text.toString().trim()
            ) {
                showToast("两次密码不一致")
                return
            }

            val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
            if (phone.matches("[1][3456789]\\d{9}".toRegex())) {
                handleStep(3)
            } else {
                showToast("手机号错误")
            }
        }
    }

    /**
     * The icon's selected flag means the field is currently shown in plain text.
     * togglePasswordVisible reads the old flag (selected masks, unselected unmasks), and only then
     * is the flag flipped, so these two lines must stay in this order.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onPwdVisibilityClicked(v: View) {
        val etPwd = findViewById<EditText>(R.id.et_pwd)
        togglePasswordVisible(etPwd, v.isSelected)
        v.isSelected = !v.isSelected
    }

    /**
     * Same toggle as the password icon, applied to the confirmation field.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onConfirmPwdVisibilityClicked(v: View) {
        val etConfirmPwd = findViewById<EditText>(R.id.et_confirm_pwd)
        togglePasswordVisible(etConfirmPwd, v.isSelected)
        v.isSelected = !v.isSelected
    }

    private fun onAgreeToggleClicked(v: View) {
        v.isSelected = !v.isSelected
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onProtocolClicked(v: View) {
        startActivity<PrivacyWebAct>(
            "title" to "用户协议", "url" to "https://docs.example/user_protocol.html"
        )
    }

    override fun getLayoutId() = R.layout.activity_sign

    override fun initData() {
        // A 60 000 ms countdown ticking every 1000 ms. timer is lateinit and assigned only here,
        // so this must run before onDestroy cancels it or an SMS success starts it.
        timer = ResendTimer(60 * 1000L, 1000L)
        // Loads the first captcha right away, because the SMS request needs its key and the image
        // code the user reads from it.
        handleStep(1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending ticks from touching this activity's views after it is
        // destroyed.
        timer.cancel()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackClicked(it)
        }
        findViewById<TextView>(R.id.tv_send_sms).setOnClickListener {
            onSendSmsClicked(it)
        }
        findViewById<ImageView>(R.id.iv_refresh_captcha).setOnClickListener {
            onRefreshCaptchaClicked(it)
        }
        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            onRegisterClicked(it)
        }
        findViewById<ImageView>(R.id.iv_pwd_visibility).setOnClickListener {
            onPwdVisibilityClicked(it)
        }
        findViewById<ImageView>(R.id.iv_confirm_pwd_visibility).setOnClickListener {
            onConfirmPwdVisibilityClicked(it)
        }
        findViewById<CustomCheckImageView>(R.id.iv_agree).setOnClickListener {
            onAgreeToggleClicked(it)
        }
        findViewById<TextView>(R.id.tv_protocol).setOnClickListener {
            onProtocolClicked(it)
        }
        // Both password fields start masked through LoginUtil.maskPassword, the same call
        // togglePasswordVisible uses to hide them again.
        val etPwd = findViewById<EditText>(R.id.et_pwd)
        LoginUtil.maskPassword(etPwd)
        val etConfirmPwd = findViewById<EditText>(R.id.et_confirm_pwd)
        LoginUtil.maskPassword(etConfirmPwd)
    }

    override fun initView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

        val ivAvatar = findViewById<ImageView>(R.id.iv_avatar)
        // Picks one of two default avatar drawables with equal chance, since Random.nextInt(2)
        // returns only 0 or 1.
        val avatar = if (Random.nextInt(2) == 0) R.drawable.bg_login_avatar_default_1 else
            R.drawable.bg_login_avatar_default_2
        ivAvatar.setImageResource(avatar)

    }

    // 解析 "前缀,base64数据" 格式的图片
    fun decodeBase64Bitmap(base64Data: String): Bitmap? {
        // Only the segment after the first comma is decoded, so the input must contain a comma, as
        // in a "prefix,payload" string. BitmapFactory returns null when the bytes do not form a
        // decodable image.
        val bytes = Base64.decode(base64Data.split(",")[1], Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Drives the SMS button during the resend wait. Each tick disables the button and shows the
     * remaining seconds, and onFinish restores it.
     */
    inner class ResendTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * Re-enables the button with the resend label and puts back the background that onTick
         * cleared.
         */
        override fun onFinish() {
            findViewById<TextView>(R.id.tv_send_sms).isEnabled = true
            findViewById<TextView>(R.id.tv_send_sms).text = "重新获取"
            findViewById<TextView>(R.id.tv_send_sms).setBackgroundResource(R.drawable.bg_send_sms)
        }

        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Remaining seconds use integer division, so 59 400 ms left shows "(59s)". That text
            // is inserted into the resource format string and rendered as HTML.
            val text =
                String.format(getString(R.string.string_resend_sms_code), "(" + millisUntilFinished / 1000 + "s)")
            findViewById<TextView>(R.id.tv_send_sms).text = Html.fromHtml(text)
            // A background of 0 removes the drawable while counting down; onFinish restores
            // bg_send_sms.
            findViewById<TextView>(R.id.tv_send_sms).setBackgroundResource(0)
            findViewById<TextView>(R.id.tv_send_sms).isEnabled = false
        }
    }

    /**
     * Dispatches on step codes 1 (load captcha), 3 (register) and 4 (send SMS); any other value
     * does nothing. Each branch sends its request asynchronously, and every callback path ends by
     * showing the content of the loading layout.
     */
    fun handleStep(pos: Int) {
        when (pos) {
            // 加载验证码
            1 -> {
                OkClientHelper.getJson(
                    this, "get_captcha", Base64ResultData::class.java,
                    object : ResultCallback {
                        override fun onFailure(data: Any?) {
                            showToast(ResponseUtil.getMessage(data))
                            findViewById<TransLayout>(R.id.trans_layout_loading).showContent()
                        }

                        override fun onSuccess(data: Any?) {
                            data as Base64ResultData
                            findViewById<TransLayout>(R.id.trans_layout_loading).showContent()
                            // Only code 200 updates the image and captchaKey. Any other code keeps
                            // the previous captcha and key and shows the server message.
                            if (data.code == 200) {
                                findViewById<ImageView>(R.id.iv_refresh_captcha).setImageBitmap(
                                    decodeBase64Bitmap(data.data.img)
                                )
                                captchaKey = data.data.key
                            } else {
                                showToast(data.msg)
                            }
                        }
                    })
            }
            // 注册验证
            3 -> {
                findViewById<TransLayout>(R.id.trans_layout_loading).showLoading()
                // Posts the trimmed phone, password, SMS code and nickname as a form, with
                // required_nickname fixed to "1".
                OkClientHelper.postFormJson(
                    this, "register", FormBody.Builder()
                        .add("phone", findViewById<EditText>(R.id.et_phone).text.toString().trim())
                        .add("password", findViewById<EditText>(R.id.et_pwd).text.toString().trim())
                        .add("code", findViewById<EditText>(R.id.et_verify_code).text.toString().trim())
                        .add("required_nickname", "1")
                        .add("nickname", findViewById<EditText>(R.id.et_nickname).text.toString().trim())
                        .build(), UserInfoData::class.java, object : ResultCallback {
                        override fun onFailure(data: Any?) {
                            showToast(ResponseUtil.getMessage(data))
                            findViewById<TransLayout>(R.id.trans_layout_loading).showContent()
                        }

                        override fun onSuccess(data: Any?) {
                            data as UserInfoData
                            if (data.code == 200) {
                                // On success the account store is reset first, then an analytics
                                // event with the phone and the returned uid is logged, then the
                                // session is committed. Any Throwable from the analytics call is
                                // swallowed, so the commit and navigation still run.
                                AccountStore.reset()
                                try {
                                    MobclickAgent.onEvent(
                                        this@SignActivity.applicationContext,
                                        "__register",
                                        hashMapOf(
                                            "phone" to findViewById<EditText>(
                                                R.id.et_phone
                                            ).text.toString().trim(),
                                            "userid" to data.data.uid
                                        )
                                    )
                                } catch (e: Throwable) {
                                    // ignore
                                }
                                SessionStore.commit()
                                // Opens LoginStatusCallActivity with type 1, then finishes this
                                // screen so Back does not return to the form.
                                this@SignActivity.startActivity<LoginStatusCallActivity>("type" to 1)
                                finish()
                            } else {
                                showErrorMsg(data.msg, true)
                            }
                            findViewById<TransLayout>(R.id.trans_layout_loading).showContent()
                        }
                    })
            }
            // 发送短信
            4 -> {
                findViewById<TransLayout>(R.id.trans_layout_loading).showLoading()
                // If no captcha has loaded yet, captchaKey is null and toString() sends the text
                // "null" as the key.
                OkClientHelper.postFormJson(
                    this, "send_sms2", FormBody.Builder()
                        .add("phone", findViewById<EditText>(R.id.et_phone).text.toString().trim())
                        .add("key", captchaKey.toString())
                        .add("img_code", findViewById<EditText>(R.id.et_image_code).text.toString().trim())
                        .build(), BaseResData::class.java, object : ResultCallback {
                        override fun onFailure(data: Any?) {
                            showToast(ResponseUtil.getMessage(data))
                            findViewById<TransLayout>(R.id.trans_layout_loading).showContent()
                        }

                        override fun onSuccess(data: Any?) {
                            data as BaseResData
                            if (data.code == 200) {
                                // Only a 200 response starts the countdown, which keeps the send
                                // button disabled until it finishes.
                                codeSent = true
                                timer.start()
                                showToast("发送成功")
                            } else {
                                showErrorMsg(data.msg, true)
                            }
                            findViewById<TransLayout>(R.id.trans_layout_loading).showContent()
                        }
                    })
            }
            else -> {
                // ignore
            }
        }
    }

    /**
     * selected true means the field is currently readable, so it gets masked; false switches to
     * HideReturnsTransformationMethod, which shows the characters in plain text. Afterwards the
     * cursor is moved to the end of the text, and any exception from setSelection is ignored.
     */
    fun togglePasswordVisible(text: EditText, selected: Boolean) {
        if (selected) {
            LoginUtil.maskPassword(text)
        } else {
            text.transformationMethod = HideReturnsTransformationMethod.getInstance()
        }
        try {
            val edText: CharSequence = text.text.toString()
            text.setSelection(edText.length)
        } catch (e: Exception) {
            // ignore
        }
    }
}
