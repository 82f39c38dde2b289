// Stands in for the backend's app update: the newest version (table "versions", seeded from stubs/data/versions.json)
// with the URL and MD5 of its APK, and the APK's bytes.
package standin

import com.alibaba.fastjson.JSONObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.security.MessageDigest

fun StandIn.appUpdate() {
    get("app/version") {
        val newest = state.table("versions").maxByOrNull { it.getString("version").split('.').fold(0L) { n, p -> n * 1000 + p.toLong() } }
        ok(newest?.let {
            JSONObject(it).fluentPut("url", "${base}app/apk/${it["version"]}")
                .fluentPut("md5", MessageDigest.getInstance("MD5").digest(apk(it)).joinToString("") { b -> "%02x".format(b) })
        })
    }
    get("app/apk/{version}") { call ->
        val row = state.find("versions", "version", call.params["version"]) ?: return@get StandIn.json(404, fail(404, "no such version"))
        MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk(row)))
    }
}

/** The stand-in's package of a version: its notes repeated to a few hundred KB, so the download shows progress. */
private fun apk(row: JSONObject) = ("APK " + row["version"] + " " + row["content"] + "\n").repeat(4000).toByteArray()
