/*
 * Runs a VPN service that hands TUN file descriptors to two consumers: sing-box, through openTun
 * built from TunOptions, and a tun2socks forwarder, through startTun2Socks with a fixed address,
 * MTU and DNS server. Lifecycle calls are delegated to a BoxService that receives this object in
 * both constructor arguments. onStartCommand publishes the instance in a volatile static so the
 * companion helpers can protect sockets from being routed back into the tunnel, and onDestroy and
 * onRevoke clear it before tearing tun2socks down. Both TUN builders apply the same per-app rules
 * from Settings, where mode 2 means an allow-list and any other mode means a deny-list.
 */
package io.solsatec.sfa.bg

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import com.example.athree_singBox.buildVpnBlockedError
import com.example.athree_singBox.singBoxProxy
import io.solsatec.libbox.TunOptions
import io.solsatec.sfa.database.Settings
import java.io.File
import java.net.ServerSocket
import java.net.Socket

class VPNService : VpnService(), PlatformInterfaceWrapper {

    companion object {
        private const val TAG = "VPNService"

        // TUN configuration for tun2socks
        private const val TUN_IPV4 = "10.10.14.1"
        private const val TUN_IPV4_PREFIX = 30
        private const val TUN_MTU = 1500
        private const val DNS_SERVER = "1.1.1.1"

        /**
         * Volatile so that a write from a lifecycle callback is seen by other threads calling
         * protectFd or protectSocket.
         */
        @Volatile
        private var activeInstance: VPNService? = null

        /**
         * Protects an arbitrary socket fd from VPN routing loops by delegating
         * to the currently active VpnService instance.
         */
        fun protectFd(fd: Int): Boolean = activeInstance?.let {
            // runCatching turns any exception from protect into false, the same result as having
            // no active instance.
            runCatching { it.protect(fd) }.getOrDefault(false)
        } ?: false

        /**
         * Uses the fixed message only when singBoxProxy has no context to build the richer error
         * from.
         */
        @JvmStatic
        fun buildVpnPermissionErrorMsg(): String = singBoxProxy.context?.let { buildVpnBlockedError(it) }
            ?: "缺少VPN权限，请允许VPN连接请求"

        @JvmStatic
        fun protectSocket(socket: Socket): Boolean {
            // Returns false while no service is running, so the caller's socket is left
            // unprotected.
            val instance = activeInstance ?: return false
            return runCatching { instance.protect(socket) }.getOrDefault(false)
        }

        /**
         * Finds an available local port.
         * Binds ServerSocket to port 0, gets the system-assigned port, then closes it.
         * Falls back to 10808 after five failed attempts.
         */
        fun findAvailablePort(): Int {
            for (attempt in 0 until 5) {
                try {
                    val socket = ServerSocket(0)
                    val port = socket.localPort
                    socket.close()
                    // Port 0 asks the OS for an ephemeral port; the port > 0 guard treats an
                    // unbound result as a failed attempt and moves on to the next one.
                    if (port > 0) {
                        Log.i(TAG, "Found available port: $port")
                        return port
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to find port (attempt ${attempt + 1}): ${e.message}")
                }
            }
            Log.w(TAG, "All attempts failed, falling back to port 10808")
            return 10808
        }
    }

    private val service = BoxService(this, this)

    /** SOCKS5 port that tun2socks forwards to */
    var socksPort: Int = 0
        /**
         * Written only by startTun2Socks.
         */
        private set

    /** TUN fd for tun2socks (forwards TUN IP packets through sing-box SOCKS5) */
    private var tun2socksFd: ParcelFileDescriptor? = null

    /**
     * Both flags are written only by openTun: available when the options enable an HTTP proxy,
     * enabled when Settings.systemProxyEnabled also holds.
     */
    var systemProxyAvailable: Boolean = false
    var systemProxyEnabled: Boolean = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = service.onStartCommand(intent, flags, startId)
        // Set after delegation, so if BoxService throws, the previous value stays in place.
        activeInstance = this
        return result
    }

    override fun onBind(intent: Intent): IBinder {
        return service.onBind(intent)
    }

    override fun onDestroy() {
        // Cleared first so that protect calls made during teardown return false instead of
        // reaching a service that is being destroyed.
        activeInstance = null
        // Works even if tun2socks never started: the stop call's errors are only logged and a null
        // fd is skipped.
        stopTun2Socks()
        service.onDestroy()
    }

    override fun onRevoke() {
        activeInstance = null
        stopTun2Socks()
        service.onRevoke()
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // The Boolean result of protect is discarded, so a failure goes unreported.
        protect(fd)
    }

    /**
     * Creates a TUN interface for tun2socks.
     * This VpnService.Builder instance is SEPARATE from the one used in openTun;
     * tun2socks needs a VPN fd to read/write raw IP packets.
     */
    fun createVpnForTun2Socks(): Int {
        // prepare returns a non-null Intent while user consent is still needed; check then throws
        // IllegalStateException with the blocked-VPN message.
        val prepare = prepare(this)
        check(prepare == null) { buildVpnPermissionError() }

        val builder = Builder()
            .setSession("sing-box")
            .setMtu(TUN_MTU)
            .addAddress(TUN_IPV4, TUN_IPV4_PREFIX)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(DNS_SERVER)

        // setMetered exists only on API 29 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // Per-app proxy settings (same as sing-box's TUN)
        if (Settings.perAppProxyEnabled) {
            val list = Settings.perAppProxyList
            // Allow-list mode also adds this app's own package; packages that are not installed
            // raise NameNotFoundException and are skipped.
            if (Settings.perAppProxyMode == 2) {
                for (pkg in list) {
                    try { builder.addAllowedApplication(pkg) } catch (_: PackageManager.NameNotFoundException) {}
                }
                builder.addAllowedApplication(packageName)
            } else {
                for (pkg in list) {
                    try { builder.addDisallowedApplication(pkg) } catch (_: PackageManager.NameNotFoundException) {}
                }
            }
        }

        // establish returns null when the app is not prepared or the VPN has been revoked.
        val pfd = builder.establish()
            ?: throw IllegalStateException("android: the application is not prepared or is revoked")
        // Kept so that stopTun2Socks can close it later.
        tun2socksFd = pfd
        Log.i(TAG, "VPN TUN created for tun2socks: fd=${pfd.fd}, mtu=$TUN_MTU")
        return pfd.fd
    }

    /**
     * Start tun2socks forwarding TUN → SOCKS5 on 127.0.0.1:[port].
     */
    fun startTun2Socks(port: Int) {
        // Assigned before the TUN is created, so socksPort holds the new value even if
        // createVpnForTun2Socks throws.
        socksPort = port
        val tunFd = createVpnForTun2Socks()
        // Falls back from filesDir to cacheDir, then to a fixed path, for the directory handed to
        // TProxyService.
        val cfgDir = filesDir ?: cacheDir ?: File("/data/local/tmp")
        // Only the integer fd is passed on; the ParcelFileDescriptor stays owned here and is
        // closed in stopTun2Socks.
        TProxyService.startTun2Socks(cfgDir, tunFd, port, TUN_MTU)
        Log.i(TAG, "tun2socks started: tunFd=$tunFd → SOCKS5 127.0.0.1:$port")
    }

    /** Stop tun2socks and release TUN fd */
    fun stopTun2Socks() {
        try { TProxyService.stopTun2Socks() } catch (e: Throwable) {
            Log.w(TAG, "Error stopping tun2socks: ${e.message}")
        }
        // The fd is closed and then nulled, so calling this again leaves the fd alone and only
        // repeats the TProxyService stop.
        tun2socksFd?.let {
            try { it.close() } catch (e: Exception) {
                Log.w(TAG, "Error closing tun2socks fd: ${e.message}")
            }
            tun2socksFd = null
        }
    }

    private fun buildVpnPermissionError(): String = buildVpnBlockedError(this)

    override fun openTun(options: TunOptions): Int {
        val prepare = prepare(this)
        check(prepare == null) { buildVpnPermissionError() }

        val builder = Builder()
            .setSession("sing-box")
            .setMtu(options.getMTU())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // TUN addresses from the sing-box options
        val inet4Address = options.getInet4Address()
        // Each prefix yields an address and prefix length, such as a /30 for the first IPv4 entry.
        while (inet4Address.hasNext()) {
            val prefix = inet4Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val inet6Address = options.getInet6Address()
        while (inet6Address.hasNext()) {
            val prefix = inet6Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        // When auto-route is off, no DNS server, routes or per-app rules are added, so the
        // interface carries only traffic for its own address prefixes.
        if (options.getAutoRoute()) {
            builder.addDnsServer(options.getDNSServerAddress())

            // Routes, defaulting to all traffic when none are given
            val inet4RouteAddress = options.getInet4RouteAddress()
            if (inet4RouteAddress.hasNext()) {
                while (inet4RouteAddress.hasNext()) {
                    val prefix = inet4RouteAddress.next()
                    builder.addRoute(prefix.address(), prefix.prefix())
                }
            } else {
                builder.addRoute("0.0.0.0", 0)
            }
            val inet6RouteAddress = options.getInet6RouteAddress()
            if (inet6RouteAddress.hasNext()) {
                while (inet6RouteAddress.hasNext()) {
                    val prefix = inet6RouteAddress.next()
                    builder.addRoute(prefix.address(), prefix.prefix())
                }
            } else {
                builder.addRoute("::", 0)
            }

            // Apply per-app proxy settings
            if (Settings.perAppProxyEnabled) {
                val list = Settings.perAppProxyList
                if (Settings.perAppProxyMode == 2) {
                    // Include mode: only proxy traffic from selected apps
                    for (pkg in list) {
                        try {
                            builder.addAllowedApplication(pkg)
                        } catch (_: PackageManager.NameNotFoundException) {
                            // Ignore
                        }
                    }
                    // Always include our own package
                    builder.addAllowedApplication(packageName)
                } else {
                    // Exclude mode: proxy all except selected apps
                    for (pkg in list) {
                        try {
                            builder.addDisallowedApplication(pkg)
                        } catch (_: PackageManager.NameNotFoundException) {
                            // Ignore
                        }
                    }
                }
            } else {
                // Otherwise use the package lists from the sing-box options
                val includePackage = options.getIncludePackage()
                while (includePackage.hasNext()) {
                    try {
                        builder.addAllowedApplication(includePackage.next())
                    } catch (_: PackageManager.NameNotFoundException) {
                        // Ignore
                    }
                }
                val excludePackage = options.getExcludePackage()
                while (excludePackage.hasNext()) {
                    try {
                        builder.addDisallowedApplication(excludePackage.next())
                    } catch (_: PackageManager.NameNotFoundException) {
                        // Ignore
                    }
                }
            }
        }

        if (options.isHTTPProxyEnabled()) {
            systemProxyAvailable = true
            systemProxyEnabled = Settings.systemProxyEnabled
            // setHttpProxy needs API 29, which is why this throws on older versions; the two proxy
            // flags are written before this check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw IllegalStateException("android: tun.platform.http_proxy requires android 10 or higher")
            }
            if (systemProxyEnabled) {
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy(
                        options.getHTTPProxyServer(),
                        options.getHTTPProxyServerPort()
                    )
                )
            }
        } else {
            systemProxyAvailable = false
            systemProxyEnabled = false
        }

        val pfd = builder.establish()
            ?: throw IllegalStateException("android: the application is not prepared or is revoked")
        // Ownership of the fd passes to BoxService; unlike the tun2socks fd, it is not stored in
        // this class.
        service.setFileDescriptor(pfd)
        return pfd.fd
    }

    override fun writeLog(message: String) {
        service.writeLog(message)
    }

    override fun includeAllNetworks(): Boolean {
        // Returns true unconditionally, whatever the options or settings.
        return true
    }
}
