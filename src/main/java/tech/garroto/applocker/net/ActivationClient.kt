/*
 * Builds a JSON activation request from the code and device details, posts it synchronously
 * through one shared OkHttp client, and turns every outcome into a Result rather than throwing. An
 * HTTP failure, a false "ok" flag or any exception each yield ok=false with a message for the
 * user. Only a successful reply fills the identity and policy fields.
 */
package tech.garroto.applocker.net

import android.content.Context
import android.os.Build
import android.provider.Settings
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Calls POST /api/activate with the activation code + device fingerprint.
 * On success returns device identity + org name + the initial effective policy.
 * The network call is blocking (caller's responsibility — call from IO).
 */
object ActivationClient {

    /**
     * A getter, so the system property is read again on each access and can be changed at runtime.
     * The literal default applies only when the property is unset.
     */
    private val BASE_URL get() = System.getProperty("applocker.activation.url", "https://activation.example/api")

    private val client = OkHttpClient()
    private val JSON = "application/json".toMediaType()

    data class Result(
        val ok: Boolean,
        val message: String = "",
        val deviceId: String = "",
        val deviceToken: String = "",
        val orgName: String = "",
        val policyVersion: Int = 0,
        val allowedPackages: Set<String> = emptySet(),
        val allowedUrls: List<String> = emptyList()
    )

    fun activate(context: Context, code: String): Result {
        // ANDROID_ID can come back null, in which case the literal "unknown" is sent instead.
        val fingerprint = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        val body = JSONObject()
            .put("code", code)
            .put("deviceFingerprint", fingerprint)
            .put("model", Build.MODEL)
            .put("os", "Android " + Build.VERSION.RELEASE)
            .toString()
            .toRequestBody(JSON)

        val req = Request.Builder().url("$BASE_URL/activate").post(body).build()

        return runCatching {
            // use closes the response even when one of the early returns below exits.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // runCatching is inline, so this return leaves activate directly and skips
                    // getOrElse.
                    return Result(false, message = "Server error (${resp.code}).")
                }
                // A malformed body throws here. It is caught below and reported as a connection
                // failure.
                val j = JSONObject(text)
                if (!j.optBoolean("ok")) {
                    return Result(false, message = j.optString("message", "Invalid or used code."))
                }
                Result(
                    ok = true,
                    deviceId = j.optString("deviceId"),
                    deviceToken = j.optString("deviceToken"),
                    orgName = j.optString("orgName"),
                    policyVersion = j.optInt("policyVersion"),
                    allowedPackages = j.optJSONArray("allowedPackages").toSet(),
                    allowedUrls = j.optJSONArray("allowedUrls").toList()
                )
            }
        }.getOrElse {
            Result(false, message = "No connection. Check network and retry.")
        }
    }

    /**
     * A null array gives the range 0 until 0, so the !! is never reached. Duplicate entries
     * collapse.
     */
    private fun org.json.JSONArray?.toSet(): Set<String> =
        (0 until (this?.length() ?: 0)).map { this!!.getString(it) }.toSet()

    /**
     * Keeps server order and duplicates, unlike the set version above.
     */
    private fun org.json.JSONArray?.toList(): List<String> =
        (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
}
