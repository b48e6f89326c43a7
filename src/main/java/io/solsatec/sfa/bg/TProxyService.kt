package io.solsatec.sfa.bg

import android.util.Log
import java.io.File
import java.io.IOException

object TProxyService {
    private const val TAG = "TProxyService"

    /**
     * Loading the native library on first access makes the external functions usable; a missing
     * library throws here, which callers of TProxyGetStats catch.
     */
    init {
        System.loadLibrary("hev-socks5-tunnel")
    }

    // Start the tun2socks engine with the generated config file and TUN fd.
    external fun TProxyStartService(configPath: String, fd: Int)

    // Stop the tun2socks engine.
    external fun TProxyStopService()

    // Retrieve traffic statistics; index 1 holds txBytes and index 3 holds rxBytes.
    external fun TProxyGetStats(): LongArray?

    // Write the config file.
    // Returns the path to the generated config file.
    @Throws(IOException::class)
    fun writeConfig(configDir: File, socksPort: Int, mtu: Int = 1500): String {
        // Same file name every call, so each start overwrites the previous config.
        val configFile = File(configDir, "hev-socks5-tunnel.yml")
        configFile.writeText(
            """
            |tunnel:
            |  mtu: $mtu
            |  ipv4: 10.10.14.1
            |
            |socks5:
            |  port: $socksPort
            |  address: 127.0.0.1
            |  udp: 'udp'
            |
            |misc:
            |  tcp-read-write-timeout: 300000
            |  udp-read-write-timeout: 60000
            |  log-level: warn
            """.trimMargin()
        )
        // Returns the absolute path because the native engine receives it as a plain string.
        Log.d(TAG, "Config written to ${configFile.absolutePath}, socksPort=$socksPort, mtu=$mtu")
        return configFile.absolutePath
    }

    // Convenience: write config and start tun2socks in one call.
    @Throws(IOException::class)
    fun startTun2Socks(configDir: File, tunFd: Int, socksPort: Int, mtu: Int = 9000) {
        val configPath = writeConfig(configDir, socksPort, mtu)
        Log.d(TAG, "Starting hev-socks5-tunnel with fd=$tunFd, config=$configPath")
        TProxyStartService(configPath, tunFd)
    }

    fun stopTun2Socks() {
        Log.d(TAG, "Stopping hev-socks5-tunnel")
        TProxyStopService()
    }
}
