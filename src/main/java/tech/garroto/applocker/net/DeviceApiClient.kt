/*
 * Talks to the device backend over HTTP: one heartbeat that returns policy and pending commands,
 * and several one-way posts for the app list, install use, push token and command results. Each
 * request gets the device id and bearer token from auth before it is built. Every call blocks on
 * execute, so callers must run it off the main thread. Failures never throw out: heartbeat turns
 * them into ok=false, and the other posts drop them.
 */
package tech.garroto.applocker.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object DeviceApiClient {
    /**
     * The getter reads the system property again on each access, so a changed value applies to the
     * next request; the default is used when it is unset.
     */
    private val BASE_URL get() = System.getProperty("applocker.device.url", "https://device-server.example/api")
    /**
     * One client serves every call, so all requests share its connection pool.
     */
    private val client = OkHttpClient()
    private val JSON = "application/json".toMediaType()

    data class Command(val id: String, val type: String, val pkg: String?)
    data class Heartbeat(
        val ok: Boolean,
        val policyChanged: Boolean = false,
        val policyVersion: Int = 0,
        val installAllowance: Int = 0,
        val allowedPackages: Set<String> = emptySet(),
        val allowedUrls: List<String> = emptyList(),
        val commands: List<Command> = emptyList()
    )

    /** Returns the full heartbeat response, or one with ok=false on any failure. */
    fun heartbeat(deviceId: String, token: String, policyVersion: Int): Heartbeat {
        // The request body holds only the caller's current policy version.
        val body = JSONObject().put("policyVersion", policyVersion).toString().toRequestBody(JSON)
        val req = auth(
            Request.Builder().url("$BASE_URL/device/$deviceId/heartbeat").post(body),
            deviceId, token
        ).build()
        return runCatching {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use Heartbeat(false)
                // A missing body becomes an empty string, which JSONObject rejects by throwing;
                // runCatching turns that into ok=false.
                val json = JSONObject(resp.body?.string() ?: "")
                // With no policy object this is null, and the null-safe helpers then yield empty
                // collections.
                val policy = json.optJSONObject("policy")
                val commandsArr = json.optJSONArray("commands") ?: JSONArray()
                // The opt getters fall back to false or 0, so a 2xx body lacking "ok" still reads
                // as ok=false.
                Heartbeat(
                    ok               = json.optBoolean("ok"),
                    policyChanged    = json.optBoolean("policyChanged"),
                    policyVersion    = json.optInt("policyVersion"),
                    installAllowance = json.optInt("installAllowance"),
                    allowedPackages  = policy?.optJSONArray("allowedPackages").toSet(),
                    allowedUrls      = policy?.optJSONArray("allowedUrls").toList(),
                    commands         = (0 until commandsArr.length()).map { i ->
                        val c = commandsArr.getJSONObject(i)
                        // getString throws when id or type is absent, which fails the whole
                        // heartbeat; an absent or blank package becomes null.
                        Command(
                            id   = c.getString("id"),
                            type = c.getString("type"),
                            pkg  = c.optJSONObject("payload")?.optString("package")?.ifBlank { null }
                        )
                    }
                )
            }
        }.getOrElse { Heartbeat(false) }
    }

    fun reportApps(deviceId: String, token: String, apps: JSONArray) {
        val body = JSONObject().put("apps", apps).toString().toRequestBody(JSON)
        val req = auth(
            Request.Builder().url("$BASE_URL/device/$deviceId/apps").post(body),
            deviceId, token
        ).build()
        // The response is closed at once to free the connection, and errors and non-2xx statuses
        // are ignored.
        runCatching { client.newCall(req).execute().close() }
    }

    /**
     * Posts an empty JSON body; the device id in the path is all the request carries.
     */
    fun consumeInstall(deviceId: String, token: String) {
        val req = auth(
            Request.Builder()
                .url("$BASE_URL/device/$deviceId/installs/consume")
                .post("".toRequestBody(JSON)),
            deviceId, token
        ).build()
        runCatching { client.newCall(req).execute().close() }
    }

    fun registerFcmToken(deviceId: String, token: String, fcmToken: String) {
        val body = JSONObject().put("fcmToken", fcmToken).toString().toRequestBody(JSON)
        val req = auth(
            Request.Builder().url("$BASE_URL/device/$deviceId/fcm-token").post(body),
            deviceId, token
        ).build()
        runCatching { client.newCall(req).execute().close() }
    }

    fun reportResult(deviceId: String, token: String, commandId: String, status: String, result: String) {
        val body = JSONObject()
            .put("status", status)
            .put("result", result)
            .toString().toRequestBody(JSON)
        val req = auth(
            Request.Builder()
                .url("$BASE_URL/device/$deviceId/commands/$commandId/result")
                .post(body),
            deviceId, token
        ).build()
        runCatching { client.newCall(req).execute().close() }
    }

    /**
     * header replaces any value already set under the same name.
     */
    private fun auth(b: Request.Builder, deviceId: String, token: String) = b
        .header("X-Device-Id", deviceId)
        .header("Authorization", "Bearer $token")

    /**
     * A null array gives the range 0 until 0, so the !! is never reached on null; duplicate
     * entries collapse.
     */
    private fun JSONArray?.toSet(): Set<String> =
        (0 until (this?.length() ?: 0)).map { this!!.getString(it) }.toSet()

    /**
     * Unlike toSet, this keeps the server's order and any duplicates.
     */
    private fun JSONArray?.toList(): List<String> =
        (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
}
