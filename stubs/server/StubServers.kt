// Stand-in for the organisation's activation and device servers, which can't be had here: one server
// on this machine (mockwebserver does the HTTP) serving only the app's calls, from what it is given.
package stubs

import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubServers(
    codes: Collection<String>, val orgName: String, var policyVersion: Int,
    var allowedPackages: List<String>, var allowedUrls: List<String>, var installAllowance: Int
) : Dispatcher() {
    private val unusedCodes = codes.toMutableSet()
    /** Token by device id. */
    val devices = mutableMapOf<String, String>()
    /** For the next device that checks in, each handed out once. */
    private val commands = mutableListOf<JSONObject>()
    private var queued = 0
    var heartbeats = 0
    /** What devices sent: apps and FCM tokens by device id, "status: result" by command id. */
    val apps = mutableMapOf<String, List<String>>()
    val fcmTokens = mutableMapOf<String, String>()
    val results = mutableMapOf<String, String>()
    val server = MockWebServer().apply { dispatcher = this@StubServers; start() }
    val url = server.url("/api").toString()

    @Synchronized
    fun queue(type: String, pkg: String? = null) = "c${++queued}".also {
        commands += JSONObject().put("id", it).put("type", type).put("payload", JSONObject().putOpt("package", pkg))
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8().ifBlank { "{}" })
        val reply = JSONObject().put("ok", true)
        if (request.path == "/api/activate") {
            if (!unusedCodes.remove(body.optString("code"))) {
                reply.put("ok", false).put("message", "Unknown or already used activation code.")
            } else {
                val id = UUID.randomUUID().toString()
                devices[id] = UUID.randomUUID().toString()
                policy(reply).put("deviceId", id).put("deviceToken", devices[id]).put("orgName", orgName)
                    .put("policyVersion", policyVersion)
            }
            return MockResponse().setBody(reply.toString())
        }
        val (id, call) = Regex("/api/device/([^/]+)/(.+)").matchEntire(request.path!!)?.destructured
            ?: return MockResponse().setResponseCode(404)
        if (devices[id] == null || request.getHeader("Authorization") != "Bearer ${devices[id]}") {
            return MockResponse().setResponseCode(401)
        }
        when {
            call == "heartbeat" -> {
                heartbeats++
                reply.put("policyChanged", body.optInt("policyVersion") != policyVersion)
                    .put("policyVersion", policyVersion).put("installAllowance", installAllowance)
                    .put("policy", policy(JSONObject())).put("commands", JSONArray(commands))
                commands.clear()
            }
            call == "apps" -> apps[id] = body.getJSONArray("apps").let { a -> List(a.length()) { a.getString(it) } }
            call == "installs/consume" -> installAllowance = maxOf(0, installAllowance - 1)
            call == "fcm-token" -> fcmTokens[id] = body.getString("fcmToken")
            call.matches(Regex("commands/[^/]+/result")) ->
                results[call.split("/")[1]] = body.optString("status") + ": " + body.optString("result")
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(reply.toString())
    }

    private fun policy(o: JSONObject) =
        o.put("allowedPackages", JSONArray(allowedPackages)).put("allowedUrls", JSONArray(allowedUrls))
}
