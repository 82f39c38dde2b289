// Stands in for the backend's storage: the in-memory tables of the stand-in server.
package standin

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

/** Tables of rows, each first seeded from stubs/<name>.json (a JSON array) on the test class path. */
class State {
    private val tables = HashMap<String, MutableList<JSONObject>>()
    private var lastId = 20000L

    fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) {
        val seed = State::class.java.getResource("/stubs/$name.json")?.readText()
        if (seed == null) mutableListOf() else JSON.parseArray(seed, JSONObject::class.java)
    }

    fun find(table: String, key: String, value: Any?): JSONObject? =
        table(table).firstOrNull { it[key] != null && it[key].toString() == value?.toString() }

    fun nextId(): Long = ++lastId

    /** The uid a session token belongs to. */
    fun uidOf(token: String?): String? = token?.let { find("sessions", "token", it)?.getString("uid") }
}
