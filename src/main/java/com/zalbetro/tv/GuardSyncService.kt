/*
 * Hands the system a sync adapter through onBind. Each sync the system runs calls GuardSync.ensure
 * and then GuardSync.heal with the adapter's context, so this code does nothing until the
 * framework binds the service and triggers a sync.
 */
package com.zalbetro.tv

import android.accounts.Account
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.IBinder

/**
 * 守护同步适配器的系统绑定服务。
 *
 * 每次系统触发 onPerformSync 时，依次调用 GuardSync.ensure 与 GuardSync.heal。
 */
class GuardSyncService : Service() {
    /**
     * The false argument turns off the adapter's auto-initialize flag.
     */
    private class Adapter(context: Context) : AbstractThreadedSyncAdapter(context, false) {
        override fun onPerformSync(
            account: Account,
            extras: Bundle,
            authority: String,
            provider: ContentProviderClient,
            result: SyncResult
        ) {
            GuardSync.ensure(context)
            GuardSync.heal(context)
        }
    }

    /**
     * Built lazily on the first bind, from the application context rather than the service itself.
     */
    private val adapter by lazy { Adapter(applicationContext) }

    override fun onBind(intent: Intent): IBinder = adapter.syncAdapterBinder
}
