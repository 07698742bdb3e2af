/*
 * Keeps the device's activation and policy snapshot as one JSON string in private shared
 * preferences and rebuilds it on load. Absent keys read back as false, an empty string or 0. Any
 * missing or unparsable stored value yields a default, unactivated state instead of throwing.
 */
package tech.garroto.applocker.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

data class DeviceState(
    val activated: Boolean = false,
    val activationCode: String = "",
    val deviceId: String = "",
    val deviceToken: String = "",
    val orgName: String = "",
    val policyVersion: Int = 0,
    val installAllowance: Int = 0,
    val allowedPackages: Set<String> = emptySet(),
    val allowedUrls: List<String> = emptyList(),
) {
    fun save(context: Context) {
        val o = JSONObject()
            .put("activated", activated)
            .put("activationCode", activationCode)
            .put("deviceId", deviceId)
            .put("deviceToken", deviceToken)
            .put("orgName", orgName)
            .put("policyVersion", policyVersion)
            .put("installAllowance", installAllowance)
            .put("allowedPackages", JSONArray(allowedPackages.toList()))
            .put("allowedUrls", JSONArray(allowedUrls))
        // The whole state is written as a single entry, so each save replaces every field at once;
        // apply writes to disk asynchronously.
        prefs(context).edit().putString(KEY, o.toString()).apply()
    }

    companion object {
        private const val KEY = "device_state"
        private fun prefs(c: Context): SharedPreferences =
            c.getSharedPreferences("ptr_locker", Context.MODE_PRIVATE)

        fun load(context: Context): DeviceState {
            val raw = prefs(context).getString(KEY, null) ?: return DeviceState()
            // Any JSON parse or element read failure is caught here, which discards the whole
            // stored state instead of keeping the fields already read.
            return runCatching {
                val o = JSONObject(raw)
                DeviceState(
                    activated = o.optBoolean("activated"),
                    activationCode = o.optString("activationCode"),
                    deviceId = o.optString("deviceId"),
                    deviceToken = o.optString("deviceToken"),
                    orgName = o.optString("orgName"),
                    policyVersion = o.optInt("policyVersion"),
                    installAllowance = o.optInt("installAllowance"),
                    allowedPackages = toStringSet(o.optJSONArray("allowedPackages")),
                    allowedUrls = toStringList(o.optJSONArray("allowedUrls")),
                )
            }.getOrDefault(DeviceState())
        }

        private fun toStringSet(a: JSONArray?) = toStringList(a).toSet()
        /**
         * A null array gives length 0, so the range is empty and the !! is never reached; for
         * example, ["a","b"] becomes listOf("a","b").
         */
        private fun toStringList(a: JSONArray?): List<String> =
            (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    }
}
