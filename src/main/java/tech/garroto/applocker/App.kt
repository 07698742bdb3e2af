/*
 * On process start, loads the saved device state and, only when it is activated, brings up the
 * managed notice service, baseline policy, heartbeat and messaging registration.
 */
package tech.garroto.applocker

import android.app.Application
import tech.garroto.applocker.data.DeviceState
import tech.garroto.applocker.net.FcmRegistrar
import tech.garroto.applocker.policy.HeartbeatWorker
import tech.garroto.applocker.policy.ManagedNoticeService
import tech.garroto.applocker.policy.PolicyManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val state = DeviceState.load(this)
        // A missing or unreadable stored state loads as defaults, so activated is false and
        // nothing managed starts.
        if (state.activated) startManaged(state)
    }

    /** Starts the managed pieces, at start-up and right after activation. */
    fun startManaged(state: DeviceState) {
        ManagedNoticeService.start(this)
        PolicyManager(this).applyBaseline(state)
        HeartbeatWorker.schedule(this)
        HeartbeatWorker.runNow(this)
        // Set up Firebase messaging registration.
        FcmRegistrar.init(this)
    }
}
