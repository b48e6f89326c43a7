package io.solsatec.sfa.constant

import android.content.Context

/**
 * The sender and the receiver's filter both build the action here, so they always match.
 */
object Action {
    /** Scoped to the app's package, so only this app's close broadcast stops its service. */
    fun serviceClose(context: Context) = "${context.packageName}.SERVICE_CLOSE"
}
