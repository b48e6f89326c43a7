/*
 * Connects a handler to one stream of the running service's command server: either status messages
 * or outbound groups. The inner CommandClientHandler turns libbox callbacks into Handler calls,
 * and it collects the group iterator into a list first. connect() always calls disconnect() first
 * and then retries on the scope; the libbox client is stored only once a connect call succeeds.
 * urlTest and selectOutbound each build a new client per call and do not touch the stored one.
 */
package com.example.athree_singBox

import android.util.Log
import io.solsatec.libbox.CommandClientHandler
import io.solsatec.libbox.CommandClientOptions
import io.solsatec.libbox.Libbox
import io.solsatec.libbox.OutboundGroup
import io.solsatec.libbox.OutboundGroupIterator
import io.solsatec.libbox.StatusMessage
import io.solsatec.libbox.StringIterator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG_CMD = "SolsaTecSingBox"

/**
 * Follows one stream of the running service's command server (status or groups) on [scope], and
 * sends urlTest and selectOutbound to that service.
 */
class CommandClient(
    private val scope: CoroutineScope,
    private val connectionType: ConnectionType,
    private val handler: Handler,
) {

    enum class ConnectionType {
        Status, Groups
    }

    /**
     * Every method defaults to doing nothing, so an implementer overrides only what its stream
     * delivers.
     */
    interface Handler {
        fun onConnected() {}
        fun onDisconnected() {}
        fun updateGroups(newGroups: MutableList<OutboundGroup>) {}
        fun updateStatus(status: StatusMessage) {}
    }

    private val clientHandler = object : CommandClientHandler {
        override fun clearLog() {}
        override fun writeLog(message: String?) {}
        override fun writeStatus(message: StatusMessage?) {
            message?.let { handler.updateStatus(it) }
        }

        override fun writeGroups(message: OutboundGroupIterator?) {
            // The iterator is drained into a new list, and a null iterator still produces a call
            // with an empty list.
            val groups = mutableListOf<OutboundGroup>()
            while (message != null && message.hasNext()) {
                groups.add(message.next())
            }
            handler.updateGroups(groups)
        }

        override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
        override fun updateClashMode(newMode: String?) {}
        override fun connected() = handler.onConnected()
        override fun disconnected(message: String?) = handler.onDisconnected()
    }

    /**
     * Written from the connect coroutine on the scope and read or cleared by disconnect on the
     * caller's thread, so the field is volatile.
     */
    @Volatile
    private var commandClient: io.solsatec.libbox.CommandClient? = null
    private var connectJob: Job? = null

    /**
     * The connection type picks the libbox command; statusInterval is fixed at 1000 for both
     * streams.
     */
    private fun newClient() = io.solsatec.libbox.CommandClient(clientHandler, CommandClientOptions().apply {
        command = when (connectionType) {
            ConnectionType.Status -> Libbox.CommandStatus
            ConnectionType.Groups -> Libbox.CommandGroup
        }
        statusInterval = 1000L
    })

    /** Retries for about two seconds while the service's command server is not up yet. */
    @Synchronized
    fun connect() {
        // Disconnecting first cancels any earlier retry loop and drops the earlier client, so each
        // instance keeps at most one.
        disconnect()
        val client = newClient()
        connectJob = scope.launch {
            // Up to 20 attempts with a 100 ms delay after each failure. For example, a server that
            // comes up during the fifth attempt is reached after about 400 ms of waiting. The
            // cancellable delay lets disconnect() stop the loop.
            repeat(20) {
                try {
                    client.connect()
                    commandClient = client
                    return@launch
                } catch (e: Exception) {
                    delay(100)
                }
            }
            // Reached only after all 20 attempts threw.
            Log.w(TAG_CMD, "command client $connectionType: no command server")
        }
    }

    @Synchronized
    fun disconnect() {
        connectJob?.cancel()
        connectJob = null
        commandClient?.disconnect()
        commandClient = null
    }

    fun urlTest(groupTag: String) {
        // Failures are logged, not thrown, so callers get no signal that the test failed.
        try {
            newClient().urlTest(groupTag)
            Log.i(TAG_CMD, "urlTest $groupTag done")
        } catch (e: Exception) {
            Log.w(TAG_CMD, "urlTest $groupTag failed: ${e.message}")
        }
    }

    fun selectOutbound(groupTag: String, outboundTag: String) {
        // A one-shot client as in urlTest; an exception is only logged.
        try {
            newClient().selectOutbound(groupTag, outboundTag)
            Log.i(TAG_CMD, "selectOutbound $groupTag -> $outboundTag")
        } catch (e: Exception) {
            Log.w(TAG_CMD, "selectOutbound $groupTag -> $outboundTag failed: ${e.message}")
        }
    }
}
