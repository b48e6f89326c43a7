/*
 * Measures network throughput once per second on the main thread and reports per-interval receive,
 * transmit and total byte counts to a listener. start picks a counter source in priority order
 * (native tunnel stats, summed sysfs interface counters, then TrafficStats totals minus this app's
 * UID), records a baseline and schedules a repeating handler message. Each tick runs sample, which
 * reads counters, stores the differences as the current speeds and reschedules itself. A source
 * that throws or reads zero during a tick downgrades the mode for later ticks, and stop cancels
 * the pending tick and zeroes the speeds.
 */
package io.solsatec.sfa.bg

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import java.io.File
import java.lang.ref.WeakReference

/**
 * Holds the listener only weakly, so once it is collected the monitor keeps sampling but stops
 * notifying until stop is called.
 */
class SpeedTrafficMonitor(callback: SpeedCallback) {

    companion object {
        private const val TAG = "SpeedTrafficMonitor"
        private const val UPDATE_INTERVAL_MS = 1000L

        private const val MODE_TUNNEL = 1
        private const val MODE_SYSFS = 2
        private const val MODE_TRAFFICSTATS = 3

        private const val MSG_UPDATE = 1

        /**
         * Matched by prefix, so "tun0" and "lo" are skipped while "wlan0" and "eth0" are summed.
         */
        private val EXCLUDED_PREFIXES = arrayOf(
            "tun",
            "lo",
            "dummy",
            "rmnet_ipa",
            "ifb",
            "sit",
            "ip6tnl",
            "ip_vti",
            "p2p",
            "usbnet",
        )

        /**
         * Returns true on the first matching prefix, so any name that merely starts with "lo" or
         * "p2p" is excluded too.
         */
        private fun shouldExcludeInterface(iface: String): Boolean {
            for (prefix in EXCLUDED_PREFIXES) {
                if (iface.startsWith(prefix)) return true
            }
            return false
        }
    }

    /**
     * Values are byte counts over one update interval, which with the 1000 ms tick are bytes per
     * second.
     */
    interface SpeedCallback {
        fun onSpeedUpdated(rxSpeed: Long, txSpeed: Long, totalSpeed: Long)
    }

    // ── State ──────────────────────────────────────────────────────────────────

    private val callbackRef: WeakReference<SpeedCallback> = WeakReference(callback)
    /**
     * Bound to the main looper, so sample and the callback run on the UI thread; each handled tick
     * re-posts itself, forming a loop that only removeMessages breaks.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_UPDATE) {
                sample()
                sendEmptyMessageDelayed(MSG_UPDATE, UPDATE_INTERVAL_MS)
            }
        }
    }

    /**
     * Only moves downward during reads (tunnel to sysfs to TrafficStats) and is re-detected on
     * each start.
     */
    private var mode: Int = MODE_TUNNEL
    private var lastRx: Long = 0
    private var lastTx: Long = 0
    /**
     * Set by both start and stop, so the first tick after start only resets the baseline and the
     * first callback arrives about two intervals after start.
     */
    private var isFirstSample: Boolean = true

    /**
     * Last computed per-interval speeds, readable by callers between callbacks and reset to 0 by
     * stop.
     */
    var currentRxSpeed: Long = 0L
        private set
    var currentTxSpeed: Long = 0L
        private set
    var currentTotalSpeed: Long = 0L
        private set

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    fun start() {
        isFirstSample = true
        mode = detectBestMode()
        Log.i(TAG, "Speed monitor started, mode=${modeName()}")
        val (initRx, initTx) = readBytes()
        lastRx = initRx
        lastTx = initTx
        // Clears any pending tick first so repeated start calls do not run two loops at once.
        handler.removeMessages(MSG_UPDATE)
        handler.sendEmptyMessageDelayed(MSG_UPDATE, UPDATE_INTERVAL_MS)
    }

    fun stop() {
        handler.removeMessages(MSG_UPDATE)
        currentRxSpeed = 0L
        currentTxSpeed = 0L
        currentTotalSpeed = 0L
        isFirstSample = true
        Log.i(TAG, "Speed monitor stopped")
    }

    // ── Mode detection ─────────────────────────────────────────────────────────

    private fun detectBestMode(): Int {
        // Mode 1: Try TProxy tunnel stats
        try {
            val stats = TProxyService.TProxyGetStats()
            // The array must reach index 3 because rx is read from index 3 and tx from index 1.
            if (stats != null && stats.size >= 4) {
                Log.i(TAG, "Tunnel stats available: txBytes=${stats[1]}, rxBytes=${stats[3]}")
                return MODE_TUNNEL
            }
        } catch (e: Throwable) {
            Log.d(TAG, "Tunnel stats not available: ${e.message}")
        }

        // Mode 2: Try sysfs
        val sysfsRx = readSysfsPhysicalRx()
        // Only the receive counter decides this, so an idle link with zero received bytes falls
        // through to TrafficStats.
        if (sysfsRx > 0L) {
            Log.i(TAG, "Sysfs stats available: physicalRx=$sysfsRx")
            return MODE_SYSFS
        }

        // Mode 3: Fallback to TrafficStats
        Log.i(TAG, "Falling back to TrafficStats mode")
        return MODE_TRAFFICSTATS
    }

    private fun modeName(): String = when (mode) {
        MODE_TUNNEL -> "TUNNEL"
        MODE_SYSFS -> "SYSFS"
        MODE_TRAFFICSTATS -> "TRAFFICSTATS"
        else -> "UNKNOWN"
    }

    // ── Reading raw bytes ──────────────────────────────────────────────────────

    private fun readBytes(): Pair<Long, Long> = when (mode) {
        MODE_TUNNEL -> readTunnelBytes()
        MODE_SYSFS -> readSysfsBytes()
        MODE_TRAFFICSTATS -> readTrafficStatsBytes()
        else -> Pair(0L, 0L)
    }

    /**
     * Catches Exception only, unlike detectBestMode which catches Throwable; a non-null array
     * shorter than 4 yields (0, 0) without changing mode.
     */
    private fun readTunnelBytes(): Pair<Long, Long> {
        return try {
            val stats = TProxyService.TProxyGetStats()
            if (stats != null && stats.size >= 4) {
                Pair(stats[3], stats[1]) // rx=rxBytes, tx=txBytes
            } else {
                Pair(0L, 0L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read tunnel stats: ${e.message}")
            // Fallback to sysfs
            mode = MODE_SYSFS
            // Re-dispatches through readBytes with the new mode, so this tick still returns sysfs
            // values, or TrafficStats values if sysfs also reads zero.
            readBytes()
        }
    }

    private fun readSysfsBytes(): Pair<Long, Long> {
        val rx = readSysfsPhysicalRx()
        val tx = readSysfsPhysicalTx()
        // Both totals must be zero to switch; the mode change persists, so sysfs is not tried
        // again until start runs detection anew.
        if (rx == 0L && tx == 0L) {
            // Sysfs returned 0, fallback to TrafficStats
            mode = MODE_TRAFFICSTATS
            Log.w(TAG, "Sysfs returned 0, falling back to TrafficStats")
            return readBytes()
        }
        return Pair(rx, tx)
    }

    private fun readTrafficStatsBytes(): Pair<Long, Long> {
        val myUid = android.os.Process.myUid()
        val totalTx = TrafficStats.getTotalTxBytes()
        val vpnTx = TrafficStats.getUidTxBytes(myUid)
        val totalRx = TrafficStats.getTotalRxBytes()
        val vpnRx = TrafficStats.getUidRxBytes(myUid)

        // Subtracting this app's UID bytes leaves other apps' traffic; clamping keeps a larger
        // per-UID value from going negative, e.g. total 900 and UID 1000 gives 0.
        val physicalTx = maxOf(totalTx - vpnTx, 0L)
        val physicalRx = maxOf(totalRx - vpnRx, 0L)

        return Pair(physicalRx, physicalTx)
    }

    // ── Sysfs helpers ──────────────────────────────────────────────────────────

    private fun readSysfsPhysicalRx(): Long {
        var total = 0L
        try {
            val netDir = File("/sys/class/net/")
            val interfaces = netDir.list() ?: return 0L
            // Each interface is read in its own try so one unreadable entry does not drop the
            // others' totals.
            for (iface in interfaces) {
                if (shouldExcludeInterface(iface)) continue
                try {
                    val rxFile = File("/sys/class/net/$iface/statistics/rx_bytes")
                    if (rxFile.canRead()) {
                        val value = rxFile.readText().trim().toLongOrNull() ?: 0L
                        // Missing, non-numeric or zero files add nothing rather than failing the
                        // whole sum.
                        if (value > 0) total += value
                    }
                } catch (_: Exception) {
                    // Skip unreadable interfaces
                }
            }
        } catch (_: Exception) {
            // Cannot list /sys/class/net/
        }
        return total
    }

    private fun readSysfsPhysicalTx(): Long {
        var total = 0L
        try {
            val netDir = File("/sys/class/net/")
            val interfaces = netDir.list() ?: return 0L
            for (iface in interfaces) {
                if (shouldExcludeInterface(iface)) continue
                try {
                    val txFile = File("/sys/class/net/$iface/statistics/tx_bytes")
                    if (txFile.canRead()) {
                        val value = txFile.readText().trim().toLongOrNull() ?: 0L
                        if (value > 0) total += value
                    }
                } catch (_: Exception) {
                    // Skip unreadable interfaces
                }
            }
        } catch (_: Exception) {
            // Cannot list /sys/class/net/
        }
        return total
    }

    // ── Sampling ───────────────────────────────────────────────────────────────

    private fun sample() {
        val (currentRx, currentTx) = readBytes()
        if (isFirstSample) {
            // First sample: just record baseline
            lastRx = currentRx
            lastTx = currentTx
            isFirstSample = false
            return
        } else {
            // After a mode switch the new source's counter can be far below or above the old
            // baseline, producing one odd interval.
            val rxDelta = currentRx - lastRx
            val txDelta = currentTx - lastTx

            // A counter drop (reset or source change) reports 0 instead of a negative speed, e.g.
            // last 5000 and current 100 gives 0, while last 5000 and current 8000 gives 3000.
            currentRxSpeed = if (rxDelta < 0) 0L else rxDelta
            currentTxSpeed = if (txDelta < 0) 0L else txDelta
            currentTotalSpeed = currentRxSpeed + currentTxSpeed

            lastRx = currentRx
            lastTx = currentTx

            // Baselines are updated before notifying, so the next delta is measured from this
            // reading even when no listener remains.
            callbackRef.get()?.onSpeedUpdated(currentRxSpeed, currentTxSpeed, currentTotalSpeed)
        }
    }

    // ── Speed formatter ────────────────────────────────────────────────────────

    object SpeedFormatter {

        /**
         * Uses binary units (1024-based); below 100 in a unit it shows one decimal, e.g. 1536
         * gives "1.5 KB/s" and 200000 gives "195 KB/s".
         */
        fun format(bytesPerSecond: Long): String {
            return when {
                bytesPerSecond < 1024L -> {
                    "$bytesPerSecond B/s"
                }
                bytesPerSecond < 1048576L -> {
                    val kb = bytesPerSecond / 1024.0
                    if (kb < 100) "%.1f KB/s".format(kb) else "%.0f KB/s".format(kb)
                }
                bytesPerSecond < 1073741824L -> {
                    val mb = bytesPerSecond / 1048576.0
                    if (mb < 100) "%.1f MB/s".format(mb) else "%.0f MB/s".format(mb)
                }
                else -> {
                    val gb = bytesPerSecond / 1073741824.0
                    "%.2f GB/s".format(gb)
                }
            }
        }

        fun formatShort(bytesPerSecond: Long): Pair<String, String> {
            return when {
                bytesPerSecond < 1024L -> {
                    "$bytesPerSecond" to "B/s"
                }
                bytesPerSecond < 1048576L -> {
                    // Integer division truncates, so 1536 gives "1" KB/s rather than 1.5.
                    val kb = bytesPerSecond / 1024
                    "$kb" to "KB/s"
                }
                bytesPerSecond < 1073741824L -> {
                    val mb = bytesPerSecond / 1048576.0
                    // One decimal only below 10 MB/s, e.g. 5242880 gives "5.0", while 20 MB/s
                    // shows as "20".
                    if (mb < 10) "%.1f".format(mb) to "MB/s" else "%.0f".format(mb) to "MB/s"
                }
                else -> {
                    val gb = bytesPerSecond / 1073741824.0
                    "%.1f".format(gb) to "GB/s"
                }
            }
        }
    }
}
