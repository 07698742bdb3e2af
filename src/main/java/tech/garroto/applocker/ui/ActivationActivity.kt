/*
 * Shows the activation form until the saved DeviceState is activated, and after that only the
 * managing organisation's name. ActivationCode checks and normalises the entered code.
 * ActivationClient sends it on a background thread. On success the reply becomes a new
 * DeviceState, which is saved before App.startManaged is called with it.
 */
package tech.garroto.applocker.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import tech.garroto.applocker.App
import tech.garroto.applocker.R
import tech.garroto.applocker.data.ActivationCode
import tech.garroto.applocker.data.DeviceState
import tech.garroto.applocker.net.ActivationClient

/** The launcher screen: takes the activation code once, then says who manages the device. */
class ActivationActivity : Activity() {
    /**
     * These views are looked up on each access rather than cached, so they work only after
     * setContentView.
     */
    private val code get() = findViewById<EditText>(R.id.code)!!
    private val button get() = findViewById<View>(R.id.activate)!!
    private val message get() = findViewById<TextView>(R.id.message)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        val state = DeviceState.load(this)
        // Once the device is activated the click listener is never set, and the form stays hidden.
        if (state.activated) showManaged(state.orgName) else button.setOnClickListener { activate() }
    }

    private fun activate() {
        val input = code.text.toString()
        // A badly formatted code shows an error without any network call.
        if (!ActivationCode.isValidFormat(input)) {
            message.setText(R.string.invalid_code)
            return
        }
        val normalized = ActivationCode.normalize(input)
        // The button stays disabled until the reply arrives, so a second press cannot send a
        // second request.
        button.isEnabled = false
        // activate blocks on the network.
        Thread {
            val r = ActivationClient.activate(this, normalized)
            runOnUiThread {
                button.isEnabled = true
                if (!r.ok) {
                    message.text = r.message
                    return@runOnUiThread
                }
                // The install allowance is left at its default here; the first heartbeat brings
                // the real value.
                val state = DeviceState(true, normalized, r.deviceId, r.deviceToken, r.orgName, r.policyVersion,
                    allowedPackages = r.allowedPackages, allowedUrls = r.allowedUrls)
                state.save(this)
                (application as App).startManaged(state)
                showManaged(state.orgName)
            }
        }.start()
    }

    private fun showManaged(orgName: String) {
        code.visibility = View.GONE
        button.visibility = View.GONE
        message.text = getString(R.string.managed_by, orgName)
    }
}
