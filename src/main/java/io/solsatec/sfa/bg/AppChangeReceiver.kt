package io.solsatec.sfa.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.solsatec.sfa.database.Settings

/**
 * A package installed after the VPN was set up was skipped then; when per-app proxy lists it, the
 * running service builds its VPN again.
 */
class AppChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without package data is ignored.
        val packageName = intent.data?.schemeSpecificPart ?: return
        // Listed apps count whatever the proxy mode is. reload() does nothing unless the engine is
        // Started.
        if (Settings.perAppProxyEnabled && packageName in Settings.perAppProxyList) {
            BoxService.reload()
        }
    }
}
