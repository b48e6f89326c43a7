package io.solsatec.sfa.utils

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Switches the launcher icon between the nine activity-alias entries of PandoraEntry (Icon1 to
 * Icon9 in the manifest); Icon1 is the one enabled at install.
 */
object AppIconSwitcher {

    private const val ICON_COUNT = 9

    /**
     * The alias names are fixed, but the package comes from the context.
     */
    private fun alias(context: Context, index: Int) = ComponentName(context, "cc.jalrodor.app.Icon$index")

    /** Enables alias [index] and disables the others, without killing the app; false outside 1..9. */
    fun switchIcon(context: Context, index: Int): Boolean {
        if (index !in 1..ICON_COUNT) return false
        val pm = context.packageManager
        // Sets every alias, so exactly one is left enabled. DONT_KILL_APP keeps the process alive.
        for (i in 1..ICON_COUNT) {
            val state = if (i == index) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            pm.setComponentEnabledSetting(alias(context, i), state, PackageManager.DONT_KILL_APP)
        }
        return true
    }

    fun getCurrentIcon(context: Context): Int {
        val pm = context.packageManager
        // An alias never set explicitly reads as default, not enabled. With none enabled this
        // returns 1, the install-time icon.
        return (1..ICON_COUNT).firstOrNull {
            pm.getComponentEnabledSetting(alias(context, it)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } ?: 1
    }
}
