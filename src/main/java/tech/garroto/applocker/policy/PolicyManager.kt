package tech.garroto.applocker.policy

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.UserManager
import tech.garroto.applocker.data.DeviceState

/** The admin component that makes the app device owner. */
class AdminReceiver : DeviceAdminReceiver()

class PolicyManager(private val context: Context) {
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = ComponentName(context, AdminReceiver::class.java)

    fun applyBaseline(state: DeviceState) {
        // Only a device owner may suspend apps or set restrictions; the calls would throw.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        for (pkg in launchablePackages() - context.packageName) setLocked(pkg, pkg !in state.allowedPackages)
        if (state.installAllowance > 0) dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS)
        else dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS)
    }

    /** Suspends or releases one app; false when the system refused. */
    fun setLocked(pkg: String, locked: Boolean): Boolean =
        dpm.setPackagesSuspended(admin, arrayOf(pkg), locked).isEmpty()

    fun launchablePackages(): List<String> = context.packageManager
        .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { it.activityInfo.packageName }.distinct()
}
