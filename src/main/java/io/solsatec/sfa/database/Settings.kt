package io.solsatec.sfa.database

import android.content.Context
import com.alibaba.fastjson.JSON
import com.example.athree_singBox.singBoxProxy
import io.solsatec.sfa.bg.VPNService
import java.io.File

/**
 * Settings kept in the app's SharedPreferences; showNetworkSpeed lives in memory and is loaded by
 * ServiceNotification from its own preferences.
 */
object Settings {

    /**
     * Not cached: every access reads the preferences through the current context.
     */
    private val prefs
        get() = singBoxProxy.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** "vpn" when config.json has a tun inbound, else "normal". */
    var serviceMode: String
        get() = prefs.getString("service_mode", "normal")!!
        set(value) = prefs.edit().putString("service_mode", value).apply()

    var perAppProxyEnabled: Boolean
        get() = prefs.getBoolean("per_app_proxy_enabled", false)
        set(value) = prefs.edit().putBoolean("per_app_proxy_enabled", value).apply()

    /** Mode 2 proxies only the listed apps; any other value excludes them. */
    var perAppProxyMode: Int
        get() = prefs.getInt("per_app_proxy_mode", 1)
        set(value) = prefs.edit().putInt("per_app_proxy_mode", value).apply()

    var perAppProxyList: Set<String>
        get() = prefs.getStringSet("per_app_proxy_list", emptySet())!!
        set(value) = prefs.edit().putStringSet("per_app_proxy_list", value).apply()

    var systemProxyEnabled: Boolean
        get() = prefs.getBoolean("system_proxy_enabled", true)
        set(value) = prefs.edit().putBoolean("system_proxy_enabled", value).apply()

    /**
     * Volatile, because it is not persisted and is read from more than one thread.
     */
    @Volatile
    var showNetworkSpeed = true

    /** Works the mode out again from config.json; true when it changed. */
    fun rebuildServiceMode(): Boolean {
        val mode = try {
            // A missing file, bad JSON or a wrong element type is caught, and the mode falls back
            // to normal.
            val config = JSON.parseObject(File(singBoxProxy.getContext().filesDir, "config.json").readText())
            val inbounds = config?.getJSONArray("inbounds")
            // For example, inbounds [{"type":"mixed"},{"type":"tun"}] give "vpn".
            if (inbounds != null && (0 until inbounds.size).any { inbounds.getJSONObject(it).getString("type") == "tun" }) "vpn" else "normal"
        } catch (_: Exception) {
            "normal"
        }
        // Writes only on a change. The stored value is compared.
        if (mode == serviceMode) return false
        serviceMode = mode
        return true
    }

    /** One service class: in "normal" mode it runs the engine without opening a VPN. */
    fun serviceClass(): Class<*> = VPNService::class.java
}
