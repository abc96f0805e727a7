/*
 * Robolectric tests of the app's update and crash-report paths against the StandIn process that
 * the rule starts. They cover an update check over HTTPS, a download checked against the offered
 * SHA-256 and an installer session made to fail. They also cover the install-result receiver's
 * handling of three statuses, and a pending crash report that is sent or dropped according to the
 * consent dialog. The rule offers the temp APK as version "6" and makes /crash require the bearer
 * token ct-1.
 */
package com.zalbetro.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
    // This build compares versions without a delimiter, so the offer is a plain number.
    @get:Rule val standIn = StandInRule("--apk", apk.path, "--version", "6", "--crash-token", "ct-1")

    /** The run trusts the stand-in's self-signed certificate. */
    private fun trustStandIn() {
        val keys = KeyStore.getInstance("PKCS12").apply { File(standIn.data, "standin.p12").inputStream().use { load(it, "standin".toCharArray()) } }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    @Test
    fun aNewerBuildIsOfferedDownloadedCheckedAndHandedToTheInstaller() {
        TestApp.start()
        trustStandIn()
        assertEquals("自定义更新地址需要以 https:// 开头", runCatching { Updater.saveSettings(TestApp.app, JSONObject().put("api", "http://x")) }.exceptionOrNull()?.message)
        Updater.saveSettings(TestApp.app, JSONObject().put("api", "https://127.0.0.1:${standIn.httpsPort}/apiv2/app/check"))
        val (info, _) = Updater.checkNow(TestApp.app)
        val offer = Updater.newerThanCurrent(TestApp.app, info)!!
        assertEquals("6", offer.latest)
        assertTrue(Updater.status(TestApp.app).getBoolean("hasUpdate"))

        // A digest that does not match the file must make download return null and leave an error
        // mentioning sha256.
        assertNull(ApkInstaller.download(TestApp.app, offer.url, "0".repeat(64), {}, {}))
        assertTrue(ApkInstaller.lastError.contains("sha256"))
        val percents = ArrayList<Int>()
        val file = ApkInstaller.download(TestApp.app, offer.url, offer.sha256, {}, { percents.add(it) })!!
        assertEquals(apk.length(), file.length())
        assertEquals(100, percents.last())
        assertTrue(ApkInstaller.alreadyDownloaded(TestApp.app, 0))
        assertTrue(ApkInstaller.install(TestApp.app, file))
        // Robolectric's package installer keeps the session that install() opened; single() also
        // fails unless there is exactly one.
        val session = TestApp.app.packageManager.packageInstaller.allSessions.single()
        // Failing the session through the shadow and then idling the main looper lets the result
        // reach the app before the stored install error is read.
        shadowOf(TestApp.app.packageManager.packageInstaller).setSessionFails(session.sessionId)
        ShadowLooper.idleMainLooper()
        assertTrue(Prefs.updateInstallError(TestApp.app).startsWith("安装失败"))
    }

    @Test
    fun installResultsReachTheReceiver() {
        // onReceive is called directly with hand-built result intents, so no install session is
        // involved, and each status replaces the stored error.
        val receiver = UpdateInstallReceiver()
        receiver.onReceive(TestApp.app, Intent("com.zalbetro.tv.INSTALL_RESULT").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        assertEquals("电视存储空间不足", Prefs.updateInstallError(TestApp.app))
        // For a pending user action the receiver must start the confirmation intent carried in
        // EXTRA_INTENT; Robolectric records the started activity instead of showing it.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receiver.onReceive(TestApp.app, Intent("com.zalbetro.tv.INSTALL_RESULT").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(TestApp.app).nextStartedActivity.action)
        receiver.onReceive(TestApp.app, Intent("com.zalbetro.tv.INSTALL_RESULT").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("", Prefs.updateInstallError(TestApp.app))
    }

    private fun crashes() = JSONObject((java.net.URL("${standIn.base}/crash").openConnection() as java.net.HttpURLConnection)
        .apply { setRequestProperty("Authorization", "Bearer ct-1") }.inputStream.use { String(it.readBytes()) }).getJSONArray("items")

    /** accept null: consent was given before the crash, so the start asks nothing. */
    private fun startAfterCrash(accept: Boolean?) {
        AdminAuth.setPassword(TestApp.app, "secret-1"); Prefs.setOnboarded(TestApp.app, true)
        Prefs.setCrashEndpoint(TestApp.app, "${standIn.base}/crash"); Prefs.setCrashToken(TestApp.app, "ct-1")
        if (accept == null) Prefs.setCrashUploadConsent(TestApp.app, true)
        // Leaves a report as if the previous run had crashed; the test expects MainActivity's
        // setup() either to ask for consent or, with consent already stored, to send it without a
        // dialog.
        CrashDetector.writePending(TestApp.app, "java.lang.IllegalStateException: boom\n  at Quiz.run")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (accept == null) return assertNull(dialog)
        dialog!!.getButton(if (accept) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun assertReceived() {
        repeat(100) { if (crashes().length() > 0) return@repeat; Thread.sleep(100) }
        val received = crashes().getJSONObject(0)
        assertTrue(received.getString("report").contains("boom"))
        assertEquals("0.5.0", received.getString("version"))
        repeat(50) { if (!CrashDetector.hasPending(TestApp.app)) return@repeat; Thread.sleep(100) }
        assertFalse(CrashDetector.hasPending(TestApp.app))
    }

    @Test
    fun aPendingCrashReachesTheReceiverAfterConsent() {
        startAfterCrash(accept = true)
        assertReceived()
        assertTrue(Prefs.crashUploadConsent(TestApp.app))
    }

    @Test
    fun withConsentGivenBeforeTheCrashTheNextStartSendsItWithoutAsking() {
        startAfterCrash(accept = null)
        assertReceived()
    }

    @Test
    fun decliningKeepsNothing() {
        startAfterCrash(accept = false)
        assertFalse(CrashDetector.hasPending(TestApp.app))
        assertTrue(Prefs.crashUploadConsentAsked(TestApp.app))
        Thread.sleep(300)
        assertEquals(0, crashes().length())
        assertNotNull(Prefs.crashEndpoint(TestApp.app))
    }
}
