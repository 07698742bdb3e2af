/*
 * Runs the device's periodic check-in. JobScheduler, or a direct call, triggers beat. beat loads
 * DeviceState and asks DeviceApiClient for a heartbeat. It saves and applies any new allowance or
 * policy through PolicyManager, then carries out each queued command and reports its outcome. The
 * job repeats every 15 minutes whenever any network is present, and it survives reboots. beat does
 * nothing before activation, and a failed heartbeat leaves the saved state untouched.
 */
package tech.garroto.applocker.policy

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import org.json.JSONArray
import tech.garroto.applocker.data.DeviceState
import tech.garroto.applocker.net.DeviceApiClient

/** Checks in with the device server, takes its policy and carries out its commands. */
class HeartbeatWorker : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // Returning true tells JobScheduler the work goes on off the main thread. jobFinished with
        // false ends it without a retry, and the periodic schedule fires it again.
        Thread { beat(this); jobFinished(params, false) }.start()
        return true
    }

    /**
     * Returning true asks the system to reschedule a job stopped early; nothing here interrupts
     * the running thread.
     */
    override fun onStopJob(params: JobParameters) = true

    companion object {
        /** Scheduling the same job id again replaces the earlier job. */
        fun schedule(context: Context) {
            // 15 * 60 * 1000 = 900000 ms, the shortest period JobScheduler allows; setPersisted
            // keeps the job across reboots.
            val job = JobInfo.Builder(1, ComponentName(context, HeartbeatWorker::class.java))
                .setPeriodic(15 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build()
            context.getSystemService(JobScheduler::class.java)!!.schedule(job)
        }

        /** The network calls block, so the heartbeat runs on its own thread. */
        fun runNow(context: Context) {
            Thread { beat(context) }.start()
        }

        /** One heartbeat, on the calling thread. */
        fun beat(context: Context) {
            val state = DeviceState.load(context)
            if (!state.activated) return
            val hb = DeviceApiClient.heartbeat(state.deviceId, state.deviceToken, state.policyVersion)
            if (!hb.ok) return
            // The install allowance is always taken from the server, while the policy fields
            // change only when the server flags a new version.
            var now = state.copy(installAllowance = hb.installAllowance)
            if (hb.policyChanged) now = now.copy(
                policyVersion = hb.policyVersion, allowedPackages = hb.allowedPackages, allowedUrls = hb.allowedUrls
            )
            val policy = PolicyManager(context)
            // Saving and reapplying happen only when something differs, so an unchanged heartbeat
            // makes no DevicePolicyManager calls.
            if (now != state) {
                now.save(context)
                policy.applyBaseline(now)
            }
            for (c in hb.commands) {
                // An exception from a command becomes a failed result carrying its text, so the
                // later commands still run and every command gets a report.
                val (status, result) = runCatching { carryOut(c, policy, now) }.getOrElse { "failed" to it.toString() }
                DeviceApiClient.reportResult(state.deviceId, state.deviceToken, c.id, status, result)
            }
        }

        /**
         * Turns a command into a (status, result) pair. report_apps uploads the launcher packages.
         * lock_app and unlock_app suspend or release c.pkg, failing when it is missing or the
         * system refuses. Any other type fails with its name; for example lock_app for a.ok gives
         * "done" to "a.ok".
         */
        private fun carryOut(c: DeviceApiClient.Command, policy: PolicyManager, state: DeviceState) = when (c.type) {
            "report_apps" -> {
                DeviceApiClient.reportApps(state.deviceId, state.deviceToken, JSONArray(policy.launchablePackages()))
                "done" to ""
            }
            "lock_app", "unlock_app" -> when {
                c.pkg == null -> "failed" to "no package"
                policy.setLocked(c.pkg, c.type == "lock_app") -> "done" to c.pkg
                else -> "failed" to "cannot change ${c.pkg}"
            }
            else -> "failed" to "unknown command ${c.type}"
        }
    }
}
