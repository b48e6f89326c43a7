package com.example.athree_singBox

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings

private const val TAG_SINGBOX = "SolsaTecSingBox"

private const val TAG_URLTEST_AUTO = "UrlTestAuto"

/** 静态主线程 Handler，复用同一实例 */
private val jsMainHandler = Handler(Looper.getMainLooper())

/** 确保在主线程执行，不阻塞调用方 */
private fun runOnMainThread(block: () -> Unit) {
    // On the main thread the block runs inline before this returns; otherwise it is queued.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        jsMainHandler.post { block() }
    }
}

/** 读取系统设置中「始终开启的 VPN」包名（最佳努力，读取失败或为空时返回 null） */
fun getAlwaysOnVpnPackage(context: Context): String? {
    return try {
        val s = Settings.Secure.getString(context.contentResolver, "always_on_vpn_app")
        s?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }
}

/** 根据包名获取应用显示名称，失败时返回包名 */
fun getAppLabel(context: Context, packageName: String): String {
    return try {
        val pm = context.packageManager
        val info = pm.getApplicationInfo(packageName, 0)
        pm.getApplicationLabel(info).toString()
    } catch (_: Exception) {
        packageName
    }
}

/** 构造 VPN 权限被占用时的用户可见错误文案，尽量指出占用者 */
fun buildVpnBlockedError(context: Context): String {
    val alwaysOn = getAlwaysOnVpnPackage(context)
    // If our own package is the always-on VPN, it is not named as the blocker, so the generic
    // message is used.
    return if (!alwaysOn.isNullOrEmpty() && alwaysOn != context.packageName) {
        "检测到 \"${getAppLabel(context, alwaysOn)}\" ($alwaysOn) 被设为始终开启的 VPN，请在系统 VPN 设置中关闭后再连接。"
    } else {
        "VPN 权限被占用，请在系统 VPN 设置中检查是否有其他应用开启了「始终开启的 VPN」，关闭后再连接。"
    }
}

/** 类型名（不区分大小写）包含 urltest 或 url-test 时视为 urltest 类组 */
private fun isUrlTestLikeGroupType(type: String?): Boolean {
    if (type.isNullOrEmpty()) return false
    val lower = type.lowercase()
    // The equality check is covered by contains; e.g. "URL-Test" lowercases to "url-test" and
    // matches.
    return lower == "urltest" || lower.contains("urltest") || lower.contains("url-test")
}

private fun isSelectorLikeGroupType(type: String?): Boolean {
    if (type.isNullOrEmpty()) return false
    val lower = type.lowercase()
    return lower == "selector" || lower.contains("selector")
}
