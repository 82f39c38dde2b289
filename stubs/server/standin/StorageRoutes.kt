// Stands in for the object storage the uploaders write to (Aliyun OSS, Baidu BOS, AWS S3, Tencent COS, Qiniu):
// it checks each provider's credentials the way its service would, stores the bytes and serves them back
// at the URL the app builds ({base}storage/<bucket>/<key>, S3 at its own host), a video also as a first-frame image.
package standin

import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.net.VideoSuffix
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

fun StandIn.storage() {
    CloudHosts.attach(this)
    get("storage/{bucket}/**") { call -> serve(call.params["**"]!!, call.request.requestUrl!!.query) }
    put("v1/{bucket}/**") { call -> store(call, call.params["bucket"], call.params["**"]!!) }  // BOS, path style
}

/** A request that came through the TLS host of a cloud service (CloudHosts), by its Host header. */
internal fun StandIn.cloud(call: Call): Any? {
    val host = call.request.getHeader("Host").orEmpty().substringBefore(':')
    val key = call.segments.joinToString("/")
    val qiniu = state.find("buckets", "provider", "qiniu")
    return when {
        call.method == "GET" && host == "uc.qbox.me" && qiniu != null -> qiniuZone(qiniu)
        call.method == "GET" -> serve(key, call.request.requestUrl!!.query)
        host.endsWith(".myqcloud.com") -> cosDenied(call) ?: store(call, host.substringBefore('.'), key)
        host.endsWith(".amazonaws.com") || host.endsWith(".aliyuncs.com") -> store(call, host.substringBefore('.'), key)
        call.method == "POST" && host == qiniu?.get("UpHost") -> qiniuForm(call)
        else -> StandIn.json(404, fail(404, "no such host: $host"))
    }
}

/** The bytes as stored: S3 sends them aws-chunked ("<hex size>;chunk-signature=..\r\n<data>\r\n"). */
private fun body(call: Call): ByteArray {
    if (call.request.getHeader("x-amz-decoded-content-length") == null) return call.bytes
    val src = Buffer().write(call.bytes)
    val out = Buffer()
    while (true) {
        val size = src.readUtf8LineStrict().substringBefore(';').toLong(16)
        if (size == 0L) return out.readByteArray()
        out.write(src, size)
        src.readUtf8LineStrict()
    }
}

private fun StandIn.store(call: Call, bucket: String?, key: String, bytes: ByteArray = body(call)): MockResponse {
        state.table("objects").removeIf { it["key"] == key }
    state.table("objects") += JSONObject(mapOf("bucket" to bucket, "key" to key, "bytes" to bytes,
        "type" to (call.request.getHeader("Content-Type") ?: "application/octet-stream")))
    return MockResponse().setHeader("ETag", "\"${hex(MessageDigest.getInstance("MD5").digest(bytes))}\"")
        .setHeader("x-oss-hash-crc64ecma", java.lang.Long.toUnsignedString(crc64(bytes)))
        .setHeader("x-oss-request-id", UUID.randomUUID().toString())
}

/** The object at [key]; with a snapshot query of VideoSuffix (or as <name>.png, S3's way) the first frame of a video. */
private fun StandIn.serve(key: String, query: String?): MockResponse {
    val video = { k: String -> state.table("objects").firstOrNull { it["key"] == k && Regex("(?i).*\\.(mp4|mov|avi)").matches(k) } }
    val frame = if (query != null && VideoSuffix.values().any { it.value == "?$query" }) video(key)
        else if (key.endsWith(".png")) state.table("objects").map { it.getString("key") }
            .firstOrNull { it.substringBeforeLast('.') == key.removeSuffix(".png") }?.let(video) else null
    if (frame != null) return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(firstFrame()))
    val row = state.find("objects", "key", key) ?: return StandIn.json(404, fail(404, "no such object: $key"))
    return MockResponse().setHeader("Content-Type", row.getString("type")).setBody(Buffer().write(row["bytes"] as ByteArray))
}

private fun firstFrame(): ByteArray {
    val image = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color(0x30, 0x60, 0x90); fillRect(0, 0, 160, 90) }
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** COS refuses a key it did not hand out, and a signature whose q-sign-time (Unix seconds) is not now. */
private fun StandIn.cosDenied(call: Call): MockResponse? {
    val auth = call.request.getHeader("Authorization").orEmpty().split('&')
        .associate { it.substringBefore('=') to it.substringAfter('=') }
    val (begin, end) = auth["q-sign-time"].orEmpty().split(';').map { it.toLongOrNull() ?: 0 } + listOf(0L, 0L)
    val now = System.currentTimeMillis() / 1000
    return when {
        state.find("credentials", "AccessKeyId", auth["q-ak"]) == null -> StandIn.json(403, fail(403, "InvalidAccessKeyId"))
        begin > now + 900 || end < now -> StandIn.json(403, fail(403, "RequestTimeTooSkewed: q-sign-time $begin;$end"))
        else -> null
    }
}

/** Qiniu's zone query: the upload hosts of the bucket. */
private fun qiniuZone(row: JSONObject): Map<String, Any> {
    return mapOf("ttl" to 86400, "up" to listOf("acc", "src", "old_acc", "old_src").associateWith { mapOf("main" to listOf(row["UpHost"])) })
}

/** Qiniu's form upload (token, key, file): the token must be one this stand-in signed, for this bucket, not expired. */
private fun StandIn.qiniuForm(call: Call): MockResponse {
    val reader = MultipartReader(Buffer().write(call.bytes), call.request.getHeader("Content-Type")!!.substringAfter("boundary="))
    val fields = HashMap<String, ByteArray>()
    while (true) {
        val part = reader.nextPart() ?: break
        fields[Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())!!.groupValues[1]] = part.body.readByteArray()
    }
    val token = String(fields["token"] ?: ByteArray(0)).split(':')
    val key = fields["key"]?.let { String(it) } ?: ""
    val cred = state.find("credentials", "SessionToken", token.joinToString(":"))
    val policy = runCatching { JSONObject.parseObject(String(Base64.getUrlDecoder().decode(token[2]))) }.getOrNull()
    val reply = when {
        cred == null || policy == null -> StandIn.json(401, mapOf("error" to "bad token"))
        policy.getLongValue("deadline") < System.currentTimeMillis() / 1000 -> StandIn.json(401, mapOf("error" to "expired token"))
        else -> store(call, policy.getString("scope"), key, fields["file"]!!).setHeader("Content-Type", "application/json")
            .setBody(JSONObject(mapOf("key" to key, "hash" to UUID.randomUUID().toString())).toJSONString())
    }
    return reply.setHeader("X-Reqid", UUID.randomUUID().toString())
}

/** A Qiniu upload token: <ak>:<urlsafe base64 of HMAC-SHA1(sk, policy)>:<urlsafe base64 policy>. */
internal fun qiniuToken(ak: String, sk: String, bucket: String): String {
    val policy = Base64.getUrlEncoder().encodeToString(
        JSONObject(mapOf("scope" to bucket, "deadline" to System.currentTimeMillis() / 1000 + 3600)).toJSONString().toByteArray())
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(sk.toByteArray(), "HmacSHA1")) }
    return ak + ":" + Base64.getUrlEncoder().encodeToString(mac.doFinal(policy.toByteArray())) + ":" + policy
}

private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

/** CRC-64/ECMA-182 as OSS reports it (reflected, all ones in and out). */
private fun crc64(bytes: ByteArray): Long {
    var crc = -1L
    for (b in bytes) {
        crc = crc xor (b.toLong() and 0xff)
        repeat(8) { crc = if (crc and 1L != 0L) (crc ushr 1) xor -0x3693a86a2878f0beL else crc ushr 1 }
    }
    return crc.inv()
}
