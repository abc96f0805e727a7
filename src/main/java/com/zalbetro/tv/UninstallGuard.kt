package com.zalbetro.tv

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class UninstallGuard : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        // Recorded before restoring, so restoreOwnerPolicy reads true here.
        context.getSharedPreferences("sotv", Context.MODE_PRIVATE)
            .edit().putBoolean("uninstall_guard_enabled", true).apply()
        // Re-apply the stored uninstall policy when the app is device owner.
        restoreOwnerPolicy(context)
    }

    /**
     * Shown by the system before the admin is removed.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence =
        "关闭后“题了个题”可以被卸载，使用时间管理也会失效。请确认是家长在操作。"

    companion object {
        fun component(context: Context) = ComponentName(context, UninstallGuard::class.java)

        /**
         * Any failure reading the policy counts as not device owner.
         */
        fun owner(context: Context): Boolean = try {
            val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            policy.isDeviceOwnerApp(context.packageName)
        } catch (e: Exception) {
            false
        }

        fun restoreOwnerPolicy(context: Context) {
            if (!owner(context)) return
            try {
                val desired = context.getSharedPreferences("sotv", Context.MODE_PRIVATE)
                    .getBoolean("uninstall_guard_enabled", true)
                val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                policy.setUninstallBlocked(component(context), context.packageName, desired)
            } catch (e: Exception) {
                // Failure is only logged. The stored preference is left as it was.
                Diag.warn("Guard", "cannot restore device owner uninstall policy")
            }
        }

        fun setEnabled(context: Context, enabled: Boolean) {
            val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (owner(context)) {
                // As device owner, block uninstall directly through policy.
                policy.setUninstallBlocked(component(context), context.packageName, enabled)
            } else if (enabled) {
                // require(false) throws IllegalArgumentException with this message. The preference
                // below is then not written.
                require(false) { "请在被控设备上授权设备管理员" }
            } else {
                // Without device ownership, turning the guard off means giving up device-admin
                // rights.
                policy.removeActiveAdmin(component(context))
            }
            // Written only after the policy call returned without throwing.
            context.getSharedPreferences("sotv", Context.MODE_PRIVATE)
                .edit().putBoolean("uninstall_guard_enabled", enabled).apply()
        }

        fun active(context: Context): Boolean =
            try {
                val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                if (policy.isDeviceOwnerApp(context.packageName)) {
                    // As device owner, the guard state is the uninstall block itself.
                    policy.isUninstallBlocked(component(context), context.packageName)
                } else {
                    // Without device ownership, an active admin counts as the guard being on.
                    policy.isAdminActive(component(context))
                }
            } catch (e: Exception) {
                false
            }

        /**
         * The extras name this receiver and the explanation the system shows on the add-admin
         * screen.
         */
        fun requestIntent(context: Context): Intent =
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(context))
                .putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "开启后，孩子无法直接卸载“题了个题”。家长需要先在这里关闭，才能卸载。"
                )
    }
}
