/*
 * Gates links opened into this activity by checking the intent's URL against the allowed URLs in
 * the loaded device state, then either forwarding it to another app or showing a blocked toast.
 * Every path through onCreate calls finish, so the activity never stays on screen.
 */
package tech.garroto.applocker.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import tech.garroto.applocker.R
import tech.garroto.applocker.data.DeviceState
import tech.garroto.applocker.data.UrlAllowlist

/**
 * Catches URL clicks. If on the allowlist, hands off to the real browser;
 * if not, shows a blocked message.
 */
class WebGateActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent?.dataString
        val state = DeviceState.load(this)
        if (url == null) { finish(); return }
        if (UrlAllowlist.isAllowed(url, state.allowedUrls)) {
            openInRealBrowser(url)
        } else {
            Toast.makeText(this, getString(R.string.blocked_link), Toast.LENGTH_LONG).show()
        }
        finish()
    }

    private fun openInRealBrowser(url: String) {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Skipping this app's own package keeps the view intent from resolving back to this gate.
        val browser = packageManager.queryIntentActivities(view, 0)
            .firstOrNull { it.activityInfo.packageName != packageName }
        if (browser == null) {
            Toast.makeText(this, "No browser installed.", Toast.LENGTH_SHORT).show()
            return
        }
        view.setPackage(browser.activityInfo.packageName)
        // The browser is started in its own task, separate from the gate, which finishes right
        // after.
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A launch failure is swallowed silently.
        runCatching { startActivity(view) }
    }
}
