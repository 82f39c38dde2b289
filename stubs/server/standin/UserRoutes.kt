// Stands in for the backend's user endpoints: captcha, SMS code, register, password reset, login, profile, logout, QR code.
package standin

import com.alibaba.fastjson.JSONObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random

fun StandIn.users() {
    get("get_captcha") {
        val code = (1..4).map { "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"[Random.nextInt(32)] }.joinToString("")
        val key = UUID.randomUUID().toString()
        state.table("captchas") += JSONObject(mapOf("key" to key, "code" to code))
        ok(mapOf("key" to key, "img" to "data:image/png;base64," + Base64.getEncoder().encodeToString(png(code))))
    }
    post("send_sms2") { call ->
        val phone = call.form("phone").orEmpty()
        val captcha = state.find("captchas", "key", call.form("key"))
        when {
            captcha == null || !captcha.getString("code").equals(call.form("img_code"), true) -> fail(400, "图形验证码错误")
            !Regex("1\\d{10}").matches(phone) -> fail(400, "手机号格式错误")
            else -> {
                state.table("captchas") -= captcha
                state.table("sms").removeIf { it["phone"] == phone }
                state.table("sms") += JSONObject(mapOf("phone" to phone, "code" to "%06d".format(Random.nextInt(1000000))))
                ok()
            }
        }
    }
    post("register") { call ->
        val phone = call.form("phone").orEmpty()
        when {
            !smsValid(phone, call.form("code")) -> fail(400, "短信验证码错误")
            state.find("users", "phone", phone) != null -> fail(400, "该手机号已注册")
            call.form("password").isNullOrEmpty() -> fail(400, "请输入密码")
            else -> {
                val uid = state.nextId().toString()
                val user = JSONObject(mapOf("uid" to uid, "username" to uid, "phone" to phone, "password" to call.form("password"),
                    "nickname" to (call.form("nickname") ?: uid), "avatar" to "", "sign" to "", "role" to 1, "is_assistant" to 0, "country_type" to "1"))
                state.table("users") += user
                state.table("sms").removeIf { it["phone"] == phone }
                ok(public(user).fluentPut("token", newSession(uid)))
            }
        }
    }
    post("reset_password") { call ->
        val phone = call.form("phone").orEmpty()
        val user = state.find("users", "phone", phone)
        when {
            !smsValid(phone, call.form("code")) -> fail(400, "短信验证码错误")
            user == null -> fail(400, "该手机号未注册")
            call.form("password").isNullOrEmpty() -> fail(400, "请输入密码")
            else -> {
                user["password"] = call.form("password")
                state.table("sms").removeIf { it["phone"] == phone }
                ok()
            }
        }
    }
    post("login") { call ->
        val user = state.find("users", "phone", call.form("phone").orEmpty())
        if (user == null || user["password"] != call.form("password")) fail(400, "手机号或密码错误")
        else ok(mapOf("token" to newSession(user.getString("uid")), "user" to public(user)))
    }
    get("get_user") { call -> signedIn(call) { ok(public(it)) } }
    post("update_user") { call ->
        signedIn(call) { user ->
            listOf("avatar", "sign", "nickname").forEach { f -> call.form(f)?.let { user[f] = it } }
            ok()
        }
    }
    post("login_out") { call ->
        state.table("sessions").removeIf { it["token"] == call.request.getHeader("token") }
        ok()
    }
    post("get_qrcode") { call ->
        signedIn(call) {
            val type = call.form("type")
            val gid = call.form("gid")
            val owner = if (type == "1") state.find("users", "uid", gid) else state.find("groups", "gid", gid)
            if (owner == null) return@signedIn fail(400, "二维码对象不存在")
            val codes = state.table("qrcodes")
            var qr = codes.firstOrNull { it["type"] == type && it["gid"] == gid }
            if (qr == null || call.query("is_refresh") == "1") {
                qr?.let { codes -= it }
                qr = JSONObject(mapOf("type" to type, "gid" to gid, "code" to UUID.randomUUID().toString()))
                codes += qr
            }
            ok(mapOf("qr_url" to "${base}qrcode/${qr.getString("code")}.png"))
        }
    }
    get("qrcode/{file}") { call ->
        val qr = state.find("qrcodes", "code", call.params["file"]!!.removeSuffix(".png"))
        if (qr == null) StandIn.json(404, fail(404, "no such QR code"))
        else MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png("${qr["type"]}:${qr["gid"]}")))
    }
}

private fun StandIn.smsValid(phone: String, code: String?) =
    state.table("sms").any { it["phone"] == phone && it["code"] == code }

private fun StandIn.newSession(uid: String): String {
    val token = UUID.randomUUID().toString()
    state.table("sessions") += JSONObject(mapOf("token" to token, "uid" to uid))
    return token
}

/** Runs [reply] with the signed-in user's row; code 401 without a valid token. */
fun StandIn.signedIn(call: Call, reply: (JSONObject) -> Any?): Any? {
    val user = call.uid?.let { state.find("users", "uid", it) } ?: return fail(401, "请先登录")
    return reply(user)
}

/** A user as others may see them: without the password. */
fun public(user: JSONObject) = JSONObject(user.filterKeys { it != "password" })

/** A small PNG showing [text]. */
fun png(text: String): ByteArray {
    System.setProperty("java.awt.headless", "true")
    val img = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply {
        color = Color.WHITE; fillRect(0, 0, 120, 44)
        color = Color.DARK_GRAY; font = Font(Font.MONOSPACED, Font.BOLD, if (text.length > 8) 10 else 26)
        drawString(text, 8, 30)
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
