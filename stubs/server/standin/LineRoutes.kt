// Stands in for the backup line: the config files of ApiConfig.CONFIG_URLS and the API host the probes reach.
package standin

import okhttp3.mockwebserver.MockResponse

fun StandIn.backupLine() {
    // The API line itself: a HEAD probe of the base URL finds it up.
    get("") { ok() }
    // stubs/data/config/<file>, with {base} and {ws} replaced by this server's URLs.
    get("config/{file}") { call ->
        val text = StandIn::class.java.getResource("/stubs/config/${call.params["file"]}")?.readText()
        if (text == null) StandIn.json(404, fail(404, "no such config"))
        else MockResponse().setHeader("Content-Type", "application/json").setBody(text.replace("{base}", base).replace("{ws}", wsBase))
    }
}
