/*
 * Covers the paths that bring GateService up: the onboarding screen, the boot receiver, the revive
 * alarm, GuardSync.heal and RevivalListener, plus the count of unclean restarts. startedService
 * pops the next service start that Robolectric recorded, so each assertion sees only the starts
 * made since the previous call. A boot before onboarding schedules the revive alarm and adds one
 * sync account but starts nothing. Once Prefs says onboarded, each path starts the service.
 */
package com.zalbetro.tv

import android.accounts.AccountManager
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val app get() = TestApp.app
    /**
     * Returns the class name of the next started service and removes it from the shadow's queue,
     * or null when nothing was started.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun onboardingRowsShowLiveStateOpenTheirPagesAndFinishStartsTheService() {
        val screen = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        val activity = screen.get()
        // A row's status label sits two entries after its title in the activity's text list.
        fun status(title: String) = activity.texts().let { it[it.indexOf(title) + 2] }
        assertEquals("未开启", status("防止卸载"))
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(UninstallGuard.component(app))
        // Pausing and resuming makes the screen read the device-admin state again, so the row now
        // shows enabled.
        screen.pause().resume()
        assertEquals("已开启", status("防止卸载"))

        activity.click("无障碍服务")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The first tap on the notification row requests POST_NOTIFICATIONS; the second tap, with
        // that request already made, opens the app notification settings instead.
        activity.click("通知")
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.click("通知")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Finishing records onboarding, starts GateService and then opens MainActivity.
        activity.click("完成，开始使用")
        assertTrue(Prefs.onboarded(app))
        assertEquals(GateService::class.java.name, startedService())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun bootAndReviveStartTheServiceOnlyOnceOnboarded() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Before onboarding nothing is started, yet the revive alarm and one account of
        // GuardSync.ACCOUNT_TYPE are still set up.
        assertNull(startedService())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(Watchdog.ACTION_REVIVE, shadowOf(alarm.operation).savedIntent.action)
        assertEquals(1, AccountManager.get(app).getAccountsByType(GuardSync.ACCOUNT_TYPE).size)

        Prefs.setOnboarded(app, true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(GateService::class.java.name, startedService())
        BootReceiver().onReceive(app, Intent(Watchdog.ACTION_REVIVE))
        assertEquals(GateService::class.java.name, startedService())
        GuardSync.heal(app)
        assertEquals(GateService::class.java.name, startedService())
        Robolectric.buildService(RevivalListener::class.java).create()
        // Idling the main looper lets any work posted during create run before the check.
        ShadowLooper.idleMainLooper()
        assertEquals(GateService::class.java.name, startedService())
    }

    @Test
    fun aProcessThatEndedWhileRunningIsCountedAtTheNextStart() {
        // A running flag left true before start is read as a process that ended while running: it
        // counts one unclean restart, and the flag is cleared.
        Prefs.setServiceRunning(app, true)
        TestApp.start()
        assertEquals(1, ProcessHealth.uncleanRestarts(app))
        assertTrue(!Prefs.serviceRunning(app))
    }
}
