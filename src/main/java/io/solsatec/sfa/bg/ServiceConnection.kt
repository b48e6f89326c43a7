/*
 * Binds to the engine service so a caller receives its status and log callbacks. connect() binds
 * with auto-create; onServiceConnected unwraps the in-process LocalBinder and registers the
 * callback; disconnect() unregisters it and unbinds. bound and isBinding track the request apart
 * from the answer, so connect() and disconnect() can be called repeatedly.
 */
package io.solsatec.sfa.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.solsatec.sfa.constant.Status
import io.solsatec.sfa.database.Settings

/**
 * Binds the app's own service in-process; status reads Stopped while not bound, and an answer
 * without the service's binder counts as not connected.
 */
class ServiceConnection(
    private val context: Context,
    private val callback: Callback,
) : android.content.ServiceConnection {

    interface Callback {
        fun onServiceStatusChanged(status: Status)
        fun onServiceWriteLog(message: String?) {}
        fun onServiceResetLogs(messages: List<String>) {}
    }

    private var service: BoxService? = null
    private var bound = false

    /** Asked, not yet answered. */
    @Volatile
    var isBinding = false
        private set

    val isConnected get() = service != null

    val status get() = service?.status ?: Status.Stopped

    fun connect() {
        if (bound) return
        isBinding = true
        // When bindService returns false nothing will answer, so isBinding is reset and bound
        // stays false, keeping disconnect() from unbinding.
        bound = context.bindService(Intent(context, Settings.serviceClass()), this, Context.BIND_AUTO_CREATE)
        if (!bound) isBinding = false
    }

    fun disconnect() {
        service?.unregisterCallback(callback)
        service = null
        isBinding = false
        if (bound) {
            bound = false
            context.unbindService(this)
        }
    }

    fun reconnect() {
        disconnect()
        connect()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        isBinding = false
        // Any binder that is not a LocalBinder leaves service null.
        val box = (binder as? BoxService.LocalBinder)?.service ?: return
        service = box
        box.registerCallback(callback)
        // The current status is pushed at once, before any change arrives.
        callback.onServiceStatusChanged(box.status)
    }

    /**
     * bound stays true here, so a later disconnect() still unbinds.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        service?.unregisterCallback(callback)
        service = null
    }
}
