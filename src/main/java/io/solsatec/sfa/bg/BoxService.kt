/*
 * Owns the engine's lifecycle inside one Android service. onStartCommand moves Stopped to Starting
 * to Started: it sets up the library once per process, starts a command server, then starts the
 * engine from config.json. stopService moves to Stopping, tears all of that down, reaches Stopped
 * and calls stopSelf. Each status change and log line is pushed to the callbacks registered
 * through the LocalBinder that onBind returns. The companion holds the running instance, so
 * reload() can restart its engine, while start() and stop() reach the service through an intent
 * and the package-scoped close broadcast.
 */
package io.solsatec.sfa.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.example.athree_singBox.singBoxProxy
import io.solsatec.libbox.CommandServer
import io.solsatec.libbox.Libbox
import io.solsatec.libbox.PlatformInterface
import io.solsatec.sfa.constant.Action
import io.solsatec.sfa.constant.Status
import io.solsatec.sfa.database.Settings
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the engine inside the app's own service: starts it from config.json, reports status and log
 * lines to every bound [ServiceConnection.Callback], and stops on the close broadcast or a revoke.
 * Everything here runs on the main thread.
 */
class BoxService(private val service: Service, private val platformInterface: PlatformInterface) {

    /**
     * Companion state, so it is shared by every instance in the process: setup runs once and
     * reload finds the live engine.
     */
    companion object {
        private var initialized = false

        /**
         * Volatile, so a change made on one thread is seen by reads on another.
         */
        @Volatile
        private var running: BoxService? = null

        fun start() {
            val context = singBoxProxy.getContext()
            // A foreground start requires the service to post a notification soon; onStartCommand
            // shows it.
            ContextCompat.startForegroundService(context, Intent(context, Settings.serviceClass()))
        }

        fun stop() {
            val context = singBoxProxy.getContext()
            // setPackage limits delivery to this app, matching the receiver's not-exported
            // registration.
            context.sendBroadcast(Intent(Action.serviceClose(context)).setPackage(context.packageName))
        }

        /** Restarts the running engine, so its VPN is built again from the current settings. */
        fun reload() {
            // Acts only while Started. The old engine and descriptor are closed before the new
            // engine opens its own.
            running?.takeIf { it.status == Status.Started }?.let {
                it.closeEngine()
                it.startEngine()
            }
        }
    }

    class LocalBinder(val service: BoxService) : Binder()

    var status = Status.Stopped
        private set
    private val binder = LocalBinder(this)
    /**
     * Copy-on-write, so a callback can register or unregister while forEach walks a snapshot.
     */
    private val callbacks = CopyOnWriteArrayList<ServiceConnection.Callback>()
    private val notification = ServiceNotification(service)
    private var commandServer: CommandServer? = null
    private var boxService: io.solsatec.libbox.BoxService? = null
    private var fileDescriptor: ParcelFileDescriptor? = null
    /**
     * Tracks registration, so the receiver is registered once and unregistered only when
     * registered; unregisterReceiver throws for a receiver that is not registered.
     */
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Action.serviceClose(context)) {
                stopService()
            }
        }
    }

    fun registerCallback(callback: ServiceConnection.Callback) {
        callbacks.addIfAbsent(callback)
    }

    fun unregisterCallback(callback: ServiceConnection.Callback) {
        callbacks.remove(callback)
    }

    private fun setStatus(newStatus: Status) {
        status = newStatus
        callbacks.forEach { it.onServiceStatusChanged(newStatus) }
    }

    fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any status but Stopped ignores the start, so repeated starts never build a second
        // engine; NOT_STICKY means the system does not restart the service after killing it.
        if (status != Status.Stopped) return Service.START_NOT_STICKY
        setStatus(Status.Starting)
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                service, receiver, IntentFilter(Action.serviceClose(service)), ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }
        notification.show()
        // Bound clients clear their logs for the new run.
        callbacks.forEach { it.onServiceResetLogs(emptyList()) }
        try {
            if (!initialized) {
                val filesDir = service.filesDir
                // getExternalFilesDir returns null when external storage is unavailable, so
                // internal storage is used instead.
                val workingDir = service.getExternalFilesDir(null) ?: filesDir
                Libbox.setup(filesDir.path, workingDir.path, service.cacheDir.path, false)
                initialized = true
            }
            // Started before the engine, so startEngine can attach the new engine to it.
            commandServer = CommandServer().also { it.start() }
            if (!startEngine()) {
                stopService()
                return Service.START_NOT_STICKY
            }
            // Set only once the engine is up, so reload never touches a half-started instance.
            running = this
            setStatus(Status.Started)
        } catch (e: Exception) {
            writeLog(e.message ?: e.toString())
            stopService()
        }
        return Service.START_NOT_STICKY
    }

    /** False when config.json is missing or blank. */
    private fun startEngine(): Boolean {
        val configFile = File(service.filesDir, "config.json")
        // A missing file reads as blank and takes the same path as an empty one.
        val config = if (configFile.exists()) configFile.readText() else ""
        if (config.isBlank()) {
            writeLog("config.json is missing or empty: nothing to start")
            return false
        }
        val box = Libbox.newService(config, platformInterface)
        box.start()
        boxService = box
        commandServer?.setService(box)
        return true
    }

    private fun closeEngine() {
        boxService?.close()
        boxService = null
        // The descriptor is closed after the engine, then cleared so a later close does nothing.
        fileDescriptor?.close()
        fileDescriptor = null
    }

    private fun stopService() {
        // Makes stopping one-shot: onDestroy or onRevoke arriving after a stop does nothing.
        if (status == Status.Stopped || status == Status.Stopping) return
        setStatus(Status.Stopping)
        if (receiverRegistered) {
            service.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        // Cleared only if it is this instance, so a newer running service is kept.
        if (running == this) running = null
        try {
            // A failure closing the engine is logged, and the rest of the teardown still runs.
            closeEngine()
        } catch (e: Exception) {
            writeLog(e.message ?: e.toString())
        }
        commandServer?.close()
        commandServer = null
        notification.close()
        setStatus(Status.Stopped)
        // stopSelf comes last, after clients have seen Stopped.
        service.stopSelf()
    }

    fun onBind(intent: Intent): IBinder = binder

    fun onDestroy() = stopService()

    fun onRevoke() = stopService()

    /**
     * Held so closeEngine can close it with the engine.
     */
    fun setFileDescriptor(fd: ParcelFileDescriptor) {
        fileDescriptor = fd
    }

    fun writeLog(message: String) {
        callbacks.forEach { it.onServiceWriteLog(message) }
    }
}
