package com.zalbetro.tv

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.IBinder

/**
 * 守护同步：一个本机账户加周期同步，让系统定期唤醒 GuardSyncService。
 */
object GuardSync {
    const val ACCOUNT_TYPE = "com.zalbetro.tv.guard"
    const val AUTHORITY = "com.zalbetro.tv.guard"
    private const val PERIOD_SECONDS = 15L * 60

    fun ensure(context: Context) {
        try {
            val account = Account("题了个题", ACCOUNT_TYPE)
            val manager = AccountManager.get(context)
            if (manager.getAccountsByType(ACCOUNT_TYPE).none { it == account }) manager.addAccountExplicitly(account, null, null)
            ContentResolver.setIsSyncable(account, AUTHORITY, 1)
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true)
            ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, PERIOD_SECONDS)
        } catch (error: Exception) {
            Diag.warn("Service", "guard sync setup failed: ${error.message}")
        }
    }

    /** Restarts a stopped GateService once the device is set up. */
    fun heal(context: Context) {
        if (GateService.running || !Prefs.onboarded(context)) return
        Diag.info("Service", "guard sync: gate service not running, restarting")
        GateService.ensureRunning(context, "sync")
    }
}

/** 守护账户的认证器：账户只用来挂周期同步，不支持登录。 */
class GuardAuthenticatorService : Service() {
    private class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {
        override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null
        override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?, requiredFeatures: Array<out String>?, options: Bundle?): Bundle? = null
        override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null
        override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null
        override fun getAuthTokenLabel(authTokenType: String?): String? = null
        override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null
        override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null
    }

    private val authenticator by lazy { Authenticator(this) }

    override fun onBind(intent: Intent): IBinder = authenticator.iBinder
}

/** 同步适配器需要的空内容提供者。 */
class GuardSyncProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
