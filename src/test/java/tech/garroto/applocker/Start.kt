package tech.garroto.applocker

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.*
import android.os.Looper
import android.widget.*
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.StubServers
import tech.garroto.applocker.data.DeviceState
import tech.garroto.applocker.policy.AdminReceiver
import tech.garroto.applocker.ui.ActivationActivity

/** The start (see README): the app on a device, with Robolectric as the host. Default test runs skip it. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        fun setting(name: String) = System.getProperty(name, "").split(",").filter { it.isNotBlank() }
        val servers = startServers(setting("codes"), System.getProperty("org", ""), 1, setting("packages"),
            setting("urls"), System.getProperty("allowance", "0").toInt())
        val app = RuntimeEnvironment.getApplication()
        makeDeviceOwner(app)
        val screen = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        enterCode(screen, System.getProperty("code", ""))
        waitFor { screen.findViewById<Button>(R.id.activate)!!.isEnabled }
        // The first heartbeat brings the install allowance.
        if (DeviceState.load(app).activated) waitFor { DeviceState.load(app).installAllowance == servers.installAllowance }
        println("Message: " + screen.findViewById<TextView>(R.id.message)!!.text)
        println("Saved state: " + DeviceState.load(app))
    }
}

/** Starts the stand-in servers and points the app's two URL settings at them. */
fun startServers(codes: List<String>, org: String, version: Int, packages: List<String>, urls: List<String>, allowance: Int) =
    StubServers(codes, org, version, packages, urls, allowance).also {
        System.setProperty("applocker.activation.url", it.url)
        System.setProperty("applocker.device.url", it.url)
    }

/** What `dpm set-device-owner` does on a device. */
fun makeDeviceOwner(context: Context) = shadowOf(context.getSystemService(DevicePolicyManager::class.java))
    .setDeviceOwner(ComponentName(context, AdminReceiver::class.java))

/** Installs an app whose one activity answers [filter], a launcher one by default. */
fun installApp(context: Context, pkg: String, filter: IntentFilter =
    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }) {
    val activity = ComponentName(pkg, "$pkg.Main")
    shadowOf(context.packageManager).apply { addActivityIfNotPresent(activity); addIntentFilterForActivity(activity, filter) }
}

/** Types [code] into the activation screen and presses Activate. */
fun enterCode(screen: Activity, code: String) {
    screen.findViewById<EditText>(R.id.code)!!.setText(code)
    screen.findViewById<Button>(R.id.activate)!!.performClick()
}

/** Runs the main looper until [done] holds, for work the app does on its own threads. */
fun waitFor(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
