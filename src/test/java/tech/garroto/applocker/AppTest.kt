/*
 * Robolectric tests that run the app against StubServers on a local port. They cover activation,
 * the baseline of suspended apps and the install restriction, the managed notice and install
 * allowance, and heartbeats with policy and commands. They also cover the link gate, URL allowlist
 * patterns, saved state and push handling. Each test gets a server holding one code, organisation
 * Acme, policy version 2 allowing a.ok and x.com, and an allowance of 3. It also has a known
 * device d1 with token t1 and two launcher apps. waitFor pumps the main looper until work on the
 * app's own threads is done.
 */
package tech.garroto.applocker

import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.content.*
import android.net.Uri
import android.os.UserManager
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tech.garroto.applocker.data.*
import tech.garroto.applocker.net.PtrMessagingService
import tech.garroto.applocker.policy.*
import tech.garroto.applocker.ui.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    // Version 2 differs from the device record's version 1, so a heartbeat from d1 reports a
    // policy change.
    private val servers = startServers(listOf("ABCD1234EFGH5678"), "Acme", 2, listOf("a.ok"), listOf("x.com"), 3)
    // An activated record for d1 whose version 1 and allowed b.no differ from the server's policy,
    // so a heartbeat changes it.
    private val device = DeviceState(true, deviceId = "d1", deviceToken = "t1", orgName = "Acme", policyVersion = 1,
        allowedPackages = setOf("a.ok", "b.no"))
    private val installsBlocked get() =
        app.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS)

    init {
        // Registering d1 directly lets device calls with token t1 pass the server's Bearer check
        // without activating first.
        servers.devices["d1"] = "t1"
        installApp(app, "a.ok")
        installApp(app, "b.no")
    }

    private fun suspended(pkg: String) = app.getSystemService(DevicePolicyManager::class.java)!!
        .isPackageSuspended(ComponentName(app, AdminReceiver::class.java), pkg)

    private fun screen() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
    private val ActivationActivity.message get() = findViewById<TextView>(R.id.message)!!.text.toString()

    @Test
    fun goodCodeActivatesAndStartsManagedPieces() {
        makeDeviceOwner(app)
        val screen = screen()
        // Lower case, dashes and a space test normalisation; the saved code is ABCD1234EFGH5678,
        // as checked below.
        enterCode(screen, "abcd-1234 efgh-5678")
        waitFor { screen.message == app.getString(R.string.managed_by, "Acme") }
        val state = DeviceState.load(app)
        assertEquals(servers.devices[state.deviceId], state.deviceToken)
        // allowedPackages comes from the server, which allows only a.ok.
        assertEquals(listOf(true, "ABCD1234EFGH5678", setOf("a.ok")), listOf(state.activated, state.activationCode, state.allowedPackages))
        assertEquals(ManagedNoticeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)
        // b.no is outside the server's list, so it is suspended once activation has applied the
        // policy.
        assertTrue(suspended("b.no"))
        waitFor { servers.heartbeats == 1 }
        // Opened again, the screen only says who manages the device.
        assertEquals(screen.message, screen().message)
    }

    @Test
    fun badCodesAndFailuresLeaveTheDeviceUnmanaged() {
        val screen = screen()
        enterCode(screen, "ABCD-1234")
        // A badly formatted code is refused on the device: the message shows and the server has
        // seen 0 requests.
        assertEquals(app.getString(R.string.invalid_code) to 0, screen.message to servers.server.requestCount)
        enterCode(screen, "ZZZZ1234EFGH5678")
        // The server's own refusal text reaches the screen unchanged.
        waitFor { screen.message == "Unknown or already used activation code." }
        // With the server down the client reports no connection, and after all three attempts the
        // device is still not activated.
        servers.server.shutdown()
        enterCode(screen, "ABCD1234EFGH5678")
        waitFor { screen.message == "No connection. Check network and retry." }
        assertFalse(DeviceState.load(app).activated)
    }

    @Test
    fun baselineSuspendsAppsNotAllowedAndBlocksInstallsWithoutAllowance() {
        val state = device.copy(allowedPackages = setOf("a.ok"))
        // The app is not yet device owner, so applyBaseline returns at once.
        PolicyManager(app).applyBaseline(state)
        makeDeviceOwner(app)
        // Before the app was device owner, the baseline changed nothing.
        assertFalse(suspended("b.no") || installsBlocked)
        PolicyManager(app).applyBaseline(state)
        // a.ok stays allowed, and the record carries no allowance, so installs are blocked.
        assertTrue(suspended("b.no") && installsBlocked && !suspended("a.ok"))
        PolicyManager(app).applyBaseline(state.copy(installAllowance = 1))
        assertFalse(installsBlocked)
    }

    @Test
    fun noticeNamesOrgAndInstallsUseTheAllowance() {
        device.copy(installAllowance = 1).save(app)
        makeDeviceOwner(app)
        val service = Robolectric.buildService(ManagedNoticeService::class.java).create().startCommand(0, 1).get()
        assertEquals(app.getString(R.string.managed_by, "Acme"), shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
        // The first install takes the allowance from 1 to 0 and consumes one on the server (3 to
        // 2). The second finds 0 and consumes nothing. Both new apps are suspended because neither
        // is allowed.
        for (pkg in listOf("c.new", "d.new")) {
            installApp(app, pkg)
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
            waitFor { suspended(pkg) }
            assertTrue(DeviceState.load(app).installAllowance == 0 && installsBlocked)
        }
        // Only the first install, made while the allowance was 1, used one on the server.
        assertEquals(2, servers.installAllowance)
    }

    @Test
    fun heartbeatTakesNewPolicyAndCarriesOutCommands() {
        makeDeviceOwner(app)
        device.save(app)
        // Queues c1 to c4. Only lock_app gets a package, so unlock_app fails for lack of one and
        // wipe is unknown.
        val ids = listOf("report_apps", "lock_app", "unlock_app", "wipe").map { servers.queue(it, "a.ok".takeIf { _ -> it == "lock_app" }) }
        HeartbeatWorker.runNow(app)
        waitFor { servers.results.size == 4 }
        // Version 2, allowance 3, a.ok and x.com all come from the server's policy.
        assertEquals(device.copy(policyVersion = 2, installAllowance = 3, allowedPackages = setOf("a.ok"), allowedUrls = listOf("x.com")),
            DeviceState.load(app))
        // b.no is suspended by the new baseline, and a.ok by the lock_app command that runs after
        // it, though a.ok is allowed.
        assertTrue(suspended("b.no") && suspended("a.ok"))
        assertEquals(listOf("done: ", "done: a.ok", "failed: no package", "failed: unknown command wipe"), ids.map { servers.results[it] })
        // report_apps sends every launcher package, the app's own included, since only
        // applyBaseline leaves it out.
        assertEquals(setOf("a.ok", "b.no", app.packageName), servers.apps["d1"]!!.toSet())
    }

    @Test
    fun unchangedPolicyIsKeptAndRefusedHeartbeatChangesNothing() {
        // The version already matches, so policyChanged is false: only the allowance of 3 is taken
        // and b.no stays allowed.
        device.copy(policyVersion = 2).save(app)
        HeartbeatWorker.beat(app)
        assertEquals(device.copy(policyVersion = 2, installAllowance = 3), DeviceState.load(app))
        // A wrong token gets a 401, so the heartbeat is not ok and nothing is saved.
        device.copy(deviceToken = "wrong").save(app)
        HeartbeatWorker.beat(app)
        assertEquals(device.copy(deviceToken = "wrong"), DeviceState.load(app))
    }

    @Test
    fun linkGateOpensAllowedLinksInBrowserOnly() {
        // Opens WebGateActivity with a view intent for url, or with no data when url is null.
        fun gate(url: String?) = Robolectric.buildActivity(WebGateActivity::class.java, Intent(Intent.ACTION_VIEW, url?.let(Uri::parse))).create().get()
        // Installs org.browser as a handler of https view intents; the allowed link is sent there.
        installApp(app, "org.browser", IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        device.copy(allowedUrls = listOf("*.example.com")).save(app)
        // docs.example.com matches *.example.com.
        val allowed = gate("https://docs.example.com/a")
        val opened = shadowOf(allowed).nextStartedActivity
        assertEquals("org.browser" to "https://docs.example.com/a", opened.`package` to opened.dataString)
        val blocked = gate("https://other.com/")
        assertEquals(app.getString(R.string.blocked_link), ShadowToast.getTextOfLatestToast())
        val none = gate(null)
        // Neither the blocked link nor the missing one starts an activity, and all three screens
        // finish at once.
        assertNull(shadowOf(blocked).nextStartedActivity ?: shadowOf(none).nextStartedActivity)
        assertTrue(allowed.isFinishing && blocked.isFinishing && none.isFinishing)
    }

    @Test
    fun allowlistPatterns() {
        val url = "https://a.x.com/docs/1"
        assertTrue(listOf("*.x.com", "x.com", "https://a.x.com/docs/*", "https://a.x.com/do").all { UrlAllowlist.isAllowed(url, listOf(it)) })
        // *.x.com also covers the bare host x.com.
        assertTrue(UrlAllowlist.isAllowed("https://x.com/", listOf("*.x.com")))
        assertFalse(UrlAllowlist.isAllowed(url, listOf("*.b.x.com", "ax.com", "https://a.x.com/docs/2/*", "https://a.x.co", "https://a.x.co/*", "", " ")))
        // A mailto URL is refused even when its text names an allowed host.
        assertFalse(UrlAllowlist.isAllowed("mailto:x.com", listOf("x.com", "*.x.com")))
    }

    @Test
    fun savedStateSurvivesAndCorruptRecordReadsNotActivated() {
        val state = DeviceState(true, "C", "d", "t", "Org", 3, 2, setOf("a", "b"), listOf("u1", "u2"))
        state.save(app)
        assertEquals(state, DeviceState.load(app))
        // Overwrites the stored JSON with a truncated record; load then gives a default
        // DeviceState.
        app.getSharedPreferences("ptr_locker", Context.MODE_PRIVATE).edit().putString("device_state", "{\"activated\":tr").commit()
        assertEquals(DeviceState(), DeviceState.load(app))
    }

    @Test
    fun pushRunsHeartbeatAndRegistersNewToken() {
        val service = Robolectric.setupService(PtrMessagingService::class.java)
        service.onNewToken("before")
        device.save(app)
        // A push message triggers one heartbeat for the now activated d1.
        service.onMessageReceived(RemoteMessage())
        waitFor { servers.heartbeats == 1 }
        // Now that the device is activated, this token is sent; together with the heartbeat, that
        // makes the two requests the server counts.
        service.onNewToken("fcm1")
        waitFor { servers.fcmTokens["d1"] == "fcm1" }
        // Not activated, the first token was never sent.
        assertEquals(2, servers.server.requestCount)
    }
}
