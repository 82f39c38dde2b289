// Stands in for the backend's upload credentials (buckets/credentials): short-lived keys for the stand-in's own storage.
package standin

import com.alibaba.fastjson.JSONObject
import java.time.Instant
import java.util.UUID

fun StandIn.buckets() {
    get("buckets/credentials") { call ->
        signedIn(call) { user ->
            // the first row is the provider in use; each SDK takes the fields its service hands out
            val bucket = state.table("buckets").first()
            val provider = bucket.getString("provider")
            val name = call.query("fileName") ?: UUID.randomUUID().toString()
            val key = "AK" + UUID.randomUUID().toString().replace("-", "").take(16)
            val secret = UUID.randomUUID().toString()
            val expires = Instant.now().plusSeconds(3600)
            val credentials = JSONObject(mapOf(
                "AccessKeyId" to key, "SecretAccessKey" to secret,
                "SessionToken" to if (provider == "qiniu") qiniuToken(key, secret, bucket.getString("Bucket")) else UUID.randomUUID().toString(),
                "Expiration" to if (provider == "ten") expires.epochSecond.toString() else expires.toString(),
                "Bucket" to bucket["Bucket"], "Region" to bucket["Region"],
                // OSS by its region's host (reached through CloudHosts), BOS at this server's address
                "endpoint" to if (provider == "baidu") base.removeSuffix("/") else "https://oss-${bucket["Region"]}.aliyuncs.com",
                "url" to "${base}storage/${bucket["Bucket"]}",
                "SavePath" to "${call.query("scene") ?: "file"}/${user["uid"]}/$name"))
            state.table("credentials") += credentials
            ok(mapOf("provider" to bucket["provider"], "credentials" to credentials))
        }
    }
}
