/*
 * Keeps an ongoing low-importance foreground notification that names the managing organisation.
 * While it runs, it listens for newly added packages. Each fresh install spends one unit of
 * install allowance, both on the server and in the saved DeviceState, and then the PolicyManager
 * baseline is applied again. The receiver is registered in onCreate and removed in onDestroy, so
 * installs are seen only while the service lives.
 */
package tech.garroto.applocker.policy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import tech.garroto.applocker.R
import tech.garroto.applocker.data.DeviceState
import tech.garroto.applocker.net.DeviceApiClient

/**
 * The ongoing managed notice. It runs as long as the device is managed, so it also hears of installs
 * (a manifest receiver gets no PACKAGE_ADDED since Android 8).
 */
class ManagedNoticeService : Service() {
    private val installs = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Updates to an already installed app arrive with EXTRA_REPLACING and cost no
            // allowance.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
            // The server call blocks, and onReceive runs on the main thread, hence the separate
            // thread.
            Thread {
                var state = DeviceState.load(context)
                if (state.installAllowance > 0) {
                    DeviceApiClient.consumeInstall(state.deviceId, state.deviceToken)
                    // Example: an allowance of 1 becomes 0 after the first install, so the
                    // baseline below then adds DISALLOW_INSTALL_APPS; at 0 nothing is consumed,
                    // but the baseline still runs.
                    state = state.copy(installAllowance = state.installAllowance - 1)
                    state.save(context)
                }
                // Locks the new app unless allowed, and blocks installs once the allowance is used up.
                PolicyManager(context).applyBaseline(state)
            }.start()
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(installs, IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists only updates its name, so repeating this on
        // every start command does no harm.
        val channel = NotificationChannel("managed", getString(R.string.notice_channel), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        // startForegroundService requires startForeground soon afterwards, so it is called on
        // every start command.
        startForeground(1, Notification.Builder(this, channel.id).setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentText(getString(R.string.managed_by, DeviceState.load(this).orgName)).setOngoing(true).build())
        // START_STICKY has the system recreate the service after killing it, which keeps the
        // install listener running.
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(installs)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    companion object {
        fun start(context: Context) {
            context.startForegroundService(Intent(context, ManagedNoticeService::class.java))
        }
    }
}
