// Stands in for the backend's upload credentials (buckets/credentials): short-lived keys for the stand-in's own storage.
package standin

import com.alibaba.fastjson.JSONObject
import java.time.Instant
import java.util.UUID

fun StandIn.buckets() {
    get("buckets/credentials") { call ->
        signedIn(call) { user ->
            val bucket = state.table("buckets").first()
            val name = call.query("fileName") ?: UUID.randomUUID().toString()
            val credentials = JSONObject(mapOf(
                "AccessKeyId" to "AK" + UUID.randomUUID().toString().replace("-", "").take(16),
                "SecretAccessKey" to UUID.randomUUID().toString(),
                "SessionToken" to UUID.randomUUID().toString(),
                "Expiration" to Instant.now().plusSeconds(3600).toString(),
                "Bucket" to bucket["Bucket"], "Region" to bucket["Region"],
                "endpoint" to "${base}storage", "url" to "${base}storage/${bucket["Bucket"]}",
                "SavePath" to "${call.query("scene") ?: "file"}/${user["uid"]}/$name"))
            state.table("credentials") += credentials
            ok(mapOf("provider" to bucket["provider"], "credentials" to credentials))
        }
    }
}
