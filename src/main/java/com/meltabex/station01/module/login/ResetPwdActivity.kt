/*
 * Runs a password-reset screen with a random banner, an image captcha, an SMS code request and the
 * reset request itself. All three network calls go through performRequest, and its type number
 * picks which one runs. The callbacks read the response code to decide what happens next. They
 * keep the captcha key for the SMS call, start ResendTimer once a code is sent, and open
 * LoginStatusCallActivity after a successful reset. The captcha has to load before an SMS request,
 * because that request sends the captcha's key.
 */
package com.meltabex.station01.module.login

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.text.Html
import android.text.method.HideReturnsTransformationMethod
import android.util.Base64
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.BaseEmptyActivity
import com.meltabex.station01.entity.Base64ResultData
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.net.OkClientHelper
import lib.common.util.file.FileStorage
import app.R
import app.login.LoginUtil
import app.upload.ResultCallback
import com.meltabex.station01.upload.ResponseUtil
import kotlin.random.Random
import okhttp3.FormBody
import org.jetbrains.anko.startActivity

class ResetPwdActivity : BaseEmptyActivity() {

    /**
     * Created in initData and started only after the SMS endpoint answers with code 200.
     */
    private lateinit var resendTimer: ResendTimer
    private var smsSent: Boolean = false // 是否已发送短信验证码

    override fun getLayoutId() = R.layout.reset_pwd

    override fun initViews() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

        val imgArray: Array<Int>
        var imgResID = 0
        imgArray = arrayOf(
            R.drawable.banner1,
            R.drawable.banner2)

        // nextInt(2) yields 0 or 1, so each of the two banners has equal odds.
        if (Random.nextInt(2) == 0) {
            imgResID = imgArray[0]
        } else {
            imgResID = imgArray[1]
        }
        findViewById<ImageView>(R.id.ivBanner).setImageResource(imgResID)
    }

    override fun initData() {
        // 60 000 ms with 1 000 ms ticks gives a 60-second resend lock that updates once a second.
        resendTimer = ResendTimer(60 * 1000L, 1000)
        // Loads the first captcha at once, so a key exists before the user asks for an SMS code.
        performRequest(2)
    }

    override fun onDestroy() {
        super.onDestroy()
        resendTimer.cancel()
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        val btnReset = findViewById<TextView>(R.id.btnReset)
        // The checks run in this order and stop at the first failure with a toast: phone,
        // password, confirmation, SMS code, then whether the trimmed password and confirmation
        // match. Only after all of them pass is the reset sent.
        btnReset.setOnClickListener {
            if (FileStorage.isEmpty(findViewById(R.id.etPhone), 0)) {
                showToast("请输入手机号")
                return@setOnClickListener
            } else if (FileStorage.isEmpty(findViewById(R.id.etPwd), 0)) {
                showToast("请输入密码")
                return@setOnClickListener
            } else if (FileStorage.isEmpty(findViewById(R.id.etConfirmPwd), 0)) {
                showToast("请再次输入密码")
                return@setOnClickListener
            } else if (FileStorage.isEmpty(findViewById(R.id.etVerifyCode), 0)) {
                showToast("请输入验证码")
                return@setOnClickListener
            } else if (findViewById<EditText>(R.id.etConfirmPwd).text.toString()
                    .trim() != findViewById<EditText>(R.id.etPwd).text.toString().trim()
            ) {
                showToast("两次密码输入不一致")
                return@setOnClickListener
            }
            performRequest(1)
        }

        findViewById<ImageView>(R.id.ivTogglePwd).setOnClickListener {
            val etPwd = findViewById<EditText>(R.id.etPwd)
            // The icon's current selected state is passed before it is flipped. Selected means the
            // text is visible, so the call masks it, and unselected means it gets shown.
            togglePasswordVisibility(etPwd, it.isSelected)
            it.isSelected = !it.isSelected
        }

        findViewById<ImageView>(R.id.ivToggleConfirm).setOnClickListener {
            togglePasswordVisibility(findViewById(R.id.etConfirmPwd), it.isSelected)
            it.isSelected = !it.isSelected
        }

        // An empty phone field is ignored silently. Otherwise the phone must be exactly 11 digits,
        // starting with 1 followed by 3 to 9, and the captcha field must be non-empty.
        findViewById<TextView>(R.id.tvSendCode).setOnClickListener {
            if (FileStorage.isEmpty(findViewById(R.id.etPhone), 0)) {
                return@setOnClickListener
            } else if (!findViewById<EditText>(R.id.etPhone).text.toString().trim()
                    .matches(Regex("[1][3456789]\\d{9}"))
            ) {
                showToast("手机号格式错误")
                return@setOnClickListener
            } else if (findViewById<EditText>(R.id.imgCode).text.toString().trim().length == 0) {
                showToast("请输入图形验证码")
                return@setOnClickListener
            }
            performRequest(0)
        }

        // Tapping the captcha image fetches a new image and replaces captchaKey.
        findViewById<ImageView>(R.id.ivCaptcha).setOnClickListener {
            performRequest(2)
        }

        LoginUtil.maskPassword(findViewById(R.id.etPwd))
        LoginUtil.maskPassword(findViewById(R.id.etConfirmPwd))
    }

    /**
     * Null until a captcha loads. Afterwards it is sent as key, together with img_code, in the SMS
     * request.
     */
    private var captchaKey: String? = null
    /**
     * Decodes the segment after the first comma, such as the payload of a data-URI style string.
     * Input without a comma makes index 1 throw, and bytes that are not an image make
     * BitmapFactory return null.
     */
    fun decodeBase64Bitmap(base64Data: String): Bitmap? {
        val imageBytes = Base64.decode(
            base64Data.split(",")[1], Base64.DEFAULT
        )
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    /**
     * 0：发送短信验证码，1：重置密码，2：获取图形验证码
     */
    fun performRequest(type: Int) {
        // Type 0 posts the phone, captchaKey and the typed captcha text to send_sms2.
        if (type == 0) {
            // showLoading() is called on the layout before each post, and showContent() is called in
            // every callback branch.
            findViewById<TransLayout>(R.id.transLayout).showLoading()
            OkClientHelper.post(
                this, "send_sms2", FormBody.Builder()
                    .add("phone", findViewById<EditText>(R.id.etPhone).text.toString().trim())
                    .add("key", captchaKey.toString())
                    .add(
                        "img_code",
                        findViewById<EditText>(R.id.imgCode).text.toString().trim()
                    )
                    .build(),
                BaseResData::class.java, object : ResultCallback {
                    override fun onFailure(error: Any?) {
                        findViewById<TransLayout>(R.id.transLayout).showContent()
                        this@ResetPwdActivity.showToast(
                            ResponseUtil.getMessage(error)
                        )
                    }

                    // The response code decides the outcome here. Code 200 toasts success, sets
                    // smsSent and starts the 60-second lock, while any other code shows the
                    // server's msg.
                    override fun onSuccess(result: Any?) {
                        val baseResEntity: BaseResData = result as BaseResData
                        if (baseResEntity.code == 200) {
                            this@ResetPwdActivity.showToast("发送成功")
                            smsSent = true
                            resendTimer.start()
                        } else {
                            this@ResetPwdActivity.showMessage(baseResEntity.msg, true)
                        }
                        findViewById<TransLayout>(R.id.transLayout).showContent()
                    }
                })
        } else if (type == 1) {
            // Type 1 posts the phone, SMS code and trimmed password to reset_password.
            findViewById<TransLayout>(R.id.transLayout).showLoading()
            OkClientHelper.post(
                this, "reset_password", FormBody.Builder()
                    .add("phone", findViewById<EditText>(R.id.etPhone).text.toString().trim())
                    .add(
                        "code",
                        findViewById<EditText>(R.id.etVerifyCode).text.toString().trim()
                    )
                    .add("password", findViewById<EditText>(R.id.etPwd).text.toString().trim())
                    .build(),
                BaseResData::class.java, object : ResultCallback {
                    override fun onFailure(error: Any?) {
                        findViewById<TransLayout>(R.id.transLayout).showContent()
                        this@ResetPwdActivity.showToast(
                            ResponseUtil.getMessage(error)
                        )
                    }

                    // Code 200 opens LoginStatusCallActivity with type 2 and closes this screen.
                    // Other codes show the server's msg.
                    override fun onSuccess(result: Any?) {
                        findViewById<TransLayout>(R.id.transLayout).showContent()
                        val baseResEntity: BaseResData = result as BaseResData
                        if (baseResEntity.code == 200) {
                            startActivity<LoginStatusCallActivity>("type" to 2)
                            finish()
                        } else {
                            this@ResetPwdActivity.showMessage(baseResEntity.msg, true)
                        }
                    }
                })
        } else if (type == 2) {
            // Type 2 sends a GET with no form body, and showLoading() is not called beforehand.
            OkClientHelper.get(this, "get_captcha", Base64ResultData::class.java, object :
                ResultCallback {
                override fun onFailure(error: Any?) {
                    this@ResetPwdActivity.showToast(
                        ResponseUtil.getMessage(error)
                    )
                    findViewById<TransLayout>(R.id.transLayout).showContent()
                }

                override fun onSuccess(result: Any?) {
                    val baseResEntity: Base64ResultData = result as Base64ResultData
                    findViewById<TransLayout>(R.id.transLayout).showContent()
                    // On code 200, data.img is shown in the captcha view and data.key is kept for
                    // the next SMS request. Otherwise msg is toasted and the previous key stays.
                    if (baseResEntity.code == 200) {
                        findViewById<ImageView>(R.id.ivCaptcha).setImageBitmap(
                            this@ResetPwdActivity.decodeBase64Bitmap(
                                baseResEntity.data.img
                            )
                        )
                        captchaKey = baseResEntity.data.key
                    } else {
                        this@ResetPwdActivity.showToast(
                            baseResEntity.msg
                        )
                    }
                }
            })
        }
    }

    /**
     * 切换隐藏或者显示的密码
     */
    private fun togglePasswordVisibility(pwd: EditText, selected: Boolean) {
        // Selected means the text is visible, so it is masked again. Unselected switches to the
        // plain-text transformation.
        if (selected) {
            LoginUtil.maskPassword(pwd)
        } else {
            pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
        }
        try {
            // Moves the cursor back to the end of the text after the switch, and any exception
            // here is ignored.
            pwd.setSelection(pwd.text.toString().length)
        } catch (e: Exception) {
        }
    }

    /**
     * Counts down the resend lock on the SMS button. The one instance is restarted for each sent
     * code.
     */
    inner class ResendTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Shows whole seconds left in the string_resend_sms_code format; for example, 59 400
            // ms becomes 59s. The button stays disabled with no background while the count runs.
            val tvSendCode = findViewById<TextView>(R.id.tvSendCode)
            tvSendCode.text = Html.fromHtml(
                String.format(
                    getString(R.string.string_resend_sms_code),
                    "(" + millisUntilFinished / 1000 + "s)"
                )
            )
            tvSendCode.setBackgroundResource(0)
            tvSendCode.isEnabled = false
        }

        override fun onFinish() {
            // When the countdown ends, the button is enabled again with its text and background
            // restored.
            val tvSendCode = findViewById<TextView>(R.id.tvSendCode)
            tvSendCode.isEnabled = true
            tvSendCode.text = "重新获取"
            tvSendCode.setBackgroundResource(R.drawable.send_code_bg)
        }
    }
}
