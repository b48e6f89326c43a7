/*
 * Manages the app's single sing-box connection for the JS bridge. It starts, stops and queries the
 * VPN service through one shared ServiceConnection and forwards service events to
 * singBoxModule.myCallBack as JSON objects keyed by "type". Each status change is posted to
 * LiveData and persisted to SharedPreferences. Started connects the Status and Groups command
 * clients and Stopped disconnects them; their handlers turn libbox status and outbound groups into
 * JSON on the main thread. Speed tests either use a throwaway command client or Libbox's isolated
 * calls, which need a one-time Libbox.setup first.
 */
package com.example.athree_singBox

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.solsatec.libbox.CommandClientHandler
import io.solsatec.libbox.CommandClientOptions
import io.solsatec.libbox.Libbox
import io.solsatec.libbox.OutboundGroup
import io.solsatec.libbox.OutboundGroupIterator
import io.solsatec.libbox.StatusMessage
import io.solsatec.libbox.StringIterator
import io.solsatec.sfa.bg.PlatformInterfaceWrapper
import io.solsatec.sfa.bg.ServiceConnection
import io.solsatec.sfa.bg.ServiceNotification
import io.solsatec.sfa.bg.VPNService
import io.solsatec.sfa.constant.Action
import io.solsatec.sfa.constant.Status
import io.solsatec.sfa.database.Settings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG_SINGBOX = "SolsaTecSingBox"

private const val TAG_URLTEST_AUTO = "UrlTestAuto"

/** 静态主线程 Handler，复用同一实例 */
private val jsMainHandler = Handler(Looper.getMainLooper())

/** 确保在主线程执行，不阻塞调用方 */
private fun runOnMainThread(block: () -> Unit) {
    // Already on the main thread, the block runs inline before returning. Otherwise it is queued
    // and runs later in posting order.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        jsMainHandler.post { block() }
    }
}

/** 读取系统设置中「始终开启的 VPN」包名（最佳努力，读取失败或为空时返回 null） */
fun getAlwaysOnVpnPackage(context: Context): String? {
    return try {
        // A missing setting gives null, and takeIf turns an empty string into null too, so callers
        // see a single "none" value. Any exception also yields null.
        val s = android.provider.Settings.Secure.getString(context.contentResolver, "always_on_vpn_app")
        s?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }
}

/** 根据包名获取应用显示名称，失败时返回包名 */
fun getAppLabel(context: Context, packageName: String): String {
    return try {
        val pm = context.packageManager
        // For a package that is not installed, getApplicationInfo throws and the package name
        // itself is returned.
        val info = pm.getApplicationInfo(packageName, 0)
        pm.getApplicationLabel(info).toString()
    } catch (_: Exception) {
        packageName
    }
}

/** 构造 VPN 权限被占用时的用户可见错误文案，尽量指出占用者 */
fun buildVpnBlockedError(context: Context): String {
    val alwaysOn = getAlwaysOnVpnPackage(context)
    // When the app itself is the always-on VPN, or none is set, the generic message is used. Any
    // other package is named by its label and package name.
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
    // Matching is case-insensitive on the lowercased type. For example, "URLTest" and "url-test"
    // match, while "url_test" does not.
    return lower == "urltest" || lower.contains("urltest") || lower.contains("url-test")
}

private fun isSelectorLikeGroupType(type: String?): Boolean {
    if (type.isNullOrEmpty()) return false
    val lower = type.lowercase()
    // For example, "Selector" lowercases to "selector" and matches.
    return lower == "selector" || lower.contains("selector")
}

/**
 * 单进程 sing-box：通过 [ServiceConnection] 连接 VPN 服务。
 *
 * 进程内始终共用同一个 [connection]（应用单例）。
 */
object Singleton : ServiceConnection.Callback {

    /**
     * The last status is stored under this key as the Status enum name.
     */
    private const val PREF_NAME = "solsatec_singbox_state"
    private const val KEY_LAST_VPN_STATUS = "last_vpn_status"

    /** 保存 applicationContext，用于持久化和读取最后一次已知的 VPN 状态 */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    private var appContext: Context? = null

    /**
     * Updated with postValue, so a read of value can still return the old status while a post is
     * pending.
     */
    val serviceStatus = MutableLiveData(Status.Stopped)
    /**
     * Created lazily by startVpn or status and reused afterwards.
     */
    var connection: ServiceConnection? = null

    /** 为 true 时下一次 startService 跳过 prepare（仅生效一次） */
    @Volatile
    var skipNextPrepare = false

    /** 上次在 [status] 中尝试绑定 Service 的时刻（ms），用于限制重复绑定 */
    @Volatile
    private var lastStatusBindAttemptMs = 0L

    private fun attachContext(context: Context) {
        // Only the first context is kept; later calls never replace it.
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }

    private fun persistVpnStatus(status: Status) {
        // Nothing is persisted until some public entry point has called attachContext.
        val ctx = appContext ?: return
        try {
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LAST_VPN_STATUS, status.name)
                .apply()
        } catch (e: Throwable) {
            Log.w(TAG_SINGBOX, "persistVpnStatus failed", e)
        }
    }

    private fun loadPersistedVpnStatus(): Status {
        val ctx = appContext ?: return Status.Stopped
        return try {
            // A missing key gives Stopped. An unknown stored name makes valueOf throw, which is
            // caught and also gives Stopped.
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_VPN_STATUS, null)
                ?.let { Status.valueOf(it) }
                ?: Status.Stopped
        } catch (_: Throwable) {
            Status.Stopped
        }
    }

    /**
     * 启动 VPN 后延迟补发一条 connect 事件，把当前状态同步给 JS。
     */
    private val syncVpnStatusRunnableAfterStart = Runnable {
        // Reports the connection's current status with sync set to "postBind", or Stopped when
        // there is no connection yet.
        val sendSync: () -> Unit = {
            singBoxModule.myCallBack?.let { cb ->
                val data = JSONObject().apply {
                    put("type", "connect")
                    put("msg", (connection?.status ?: Status.Stopped).toString())
                    put("sync", "postBind")
                }
                cb.invokeAndKeepAlive(data)
            }
        }
        // The runnable is normally posted on jsMainHandler, so the inline branch usually applies.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendSync()
        } else {
            jsMainHandler.post { sendSync() }
        }
    }

    private val scope = CoroutineScope(Dispatchers.IO + Job())

    private val statusClient = CommandClient(scope, CommandClient.ConnectionType.Status, StatusClient())

    private fun cancelScheduledStatusSync() {
        jsMainHandler.removeCallbacks(syncVpnStatusRunnableAfterStart)
    }

    override fun onServiceStatusChanged(status: Status) {
        // postValue works from any thread. Persisting lets status() answer later when no
        // connection exists.
        serviceStatus.postValue(status)
        persistVpnStatus(status)
        val sendJs: () -> Unit = {
            singBoxModule.myCallBack?.let { cb ->
                val data = JSONObject()
                data["type"] = "connect"
                data["msg"] = status.toString()
                cb.invokeAndKeepAlive(data)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendJs()
        } else {
            jsMainHandler.post { sendJs() }
        }
        // Only Started and Stopped touch the command clients; any other status leaves them as they
        // are.
        if (status == Status.Started) {
            Log.i(TAG_SINGBOX, "VPN Started -> connect Status + Groups command clients")
            statusClient.connect()
            groupsClient.connect()
        } else if (status == Status.Stopped) {
            Log.i(TAG_SINGBOX, "VPN Stopped -> disconnect command clients")
            statusClient.disconnect()
            groupsClient.disconnect()
        }
    }

    override fun onServiceWriteLog(message: String?) {
        val sendJs: () -> Unit = {
            singBoxModule.myCallBack?.let { cb ->
                val data = JSONObject()
                data["type"] = "log1" // 单条日志
                data["msg"] = message
                cb.invokeAndKeepAlive(data)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendJs()
        } else {
            jsMainHandler.post { sendJs() }
        }
    }

    override fun onServiceResetLogs(messages: List<String>) {
        val sendJs: () -> Unit = {
            singBoxModule.myCallBack?.let { cb ->
                val jsonArray = JSONArray(messages)
                val data = JSONObject()
                data["type"] = "log2" // 整包日志
                data["msg"] = jsonArray
                cb.invokeAndKeepAlive(data)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendJs()
        } else {
            jsMainHandler.post { sendJs() }
        }
    }

    /**
     * @param configJson 完整的 sing-box 配置；非空时写入 filesDir 下的 `config.json`。
     */
    @Synchronized
    fun startVpn(configJson: String?, context: Context) {
        // Attaching first means persistVpnStatus has a context when the service callbacks arrive.
        attachContext(context)
        // Clearing any pending sync here leaves only the one scheduled at the end to fire.
        cancelScheduledStatusSync()
        if (connection == null) {
            connection = ServiceConnection(context, this)
        }
        // A null or empty configJson keeps the existing config.json. A failed write is only
        // logged, and the start goes on with whatever file is already there.
        if (!configJson.isNullOrEmpty()) {
            val file = File(context.filesDir, "config.json")
            try {
                file.writeText(configJson)
            } catch (e: Throwable) {
                Log.e(TAG_SINGBOX, "write config.json failed", e)
            }
        }
        startService(context)
        connection?.connect()
        // A second connect message goes to JS 450 ms later, whether or not a status callback
        // arrives in between.
        scheduleSyncVpnStatusAfterStart()
    }

    /** 延后校准：450ms 后发 `{ type: "connect", msg, sync }` */
    fun scheduleSyncVpnStatusAfterStart() {
        // Removing before posting keeps at most one pending sync, and each call restarts the
        // timer. For example, calls at 0 ms and 300 ms give a single send at about 750 ms.
        cancelScheduledStatusSync()
        jsMainHandler.postDelayed(syncVpnStatusRunnableAfterStart, 450)
    }

    @Synchronized
    fun stopVpn(context: Context) {
        attachContext(context)
        cancelScheduledStatusSync()
        // The close request goes out as a broadcast limited to this package. The resulting Stopped
        // status comes back through onServiceStatusChanged.
        context.sendBroadcast(
            Intent(Action.serviceClose(context))
                .setPackage(context.packageName)
        )
    }

    @Synchronized
    fun status(context: Context): String {
        attachContext(context)
        val now = System.currentTimeMillis()
        // lastStatusBindAttemptMs starts at 0, so the first call with no connection always binds.
        // A second call within 1200 ms of an attempt does not bind again.
        if (connection == null && now - lastStatusBindAttemptMs > 1200L) {
            // 用 applicationContext 绑定 Service
            val ctx = context.applicationContext
            connection = ServiceConnection(ctx, this)
            lastStatusBindAttemptMs = now
            connection?.connect()
        }
        // 异步 bind 后最多等待 1200ms 让 Binder 就绪
        val deadline = System.currentTimeMillis() + 1200
        // Polls every 40 ms for at most 1200 ms, about 30 checks. It stops early when connected,
        // when no connection or bind is in progress, or when interrupted. Because the method is
        // @Synchronized, the wait holds the lock and other synchronized calls on Singleton block
        // meanwhile.
        while (System.currentTimeMillis() < deadline) {
            val c = connection
            if (c != null && c.isConnected) {
                break
            }
            if (c == null || !c.isBinding) {
                break
            }
            try {
                Thread.sleep(40)
            } catch (_: InterruptedException) {
                break
            }
        }
        // Any existing connection answers with its own status even if not yet connected, so the
        // fallbacks below run only when connection is null.
        connection?.let { c ->
            return c.status.toString()
        }
        // 没有连接时以最近一次已知状态为准
        val cachedLive = serviceStatus.value
        // A non-Stopped live value wins. A Stopped live value falls through to the persisted name,
        // which can differ from it.
        if (cachedLive != null && cachedLive != Status.Stopped) {
            return cachedLive.toString()
        }
        return loadPersistedVpnStatus().toString()
    }

    @Synchronized
    fun reconnect() {
        connection?.reconnect()
    }

    @Synchronized
    fun disconnect() {
        connection?.disconnect()
    }

    /**
     * urlTest and selectOutbound go through this instance, so their one-shot clients use the
     * Groups command option.
     */
    private val groupsClient = CommandClient(scope, CommandClient.ConnectionType.Groups, GroupsClient())

    @Synchronized
    fun urlTest(groupTag: String) {
        Log.i(TAG_URLTEST_AUTO, "触发 urlTest 测速: groupTag=$groupTag")
        Log.i(TAG_SINGBOX, "Singleton.urlTest groupTag=$groupTag")
        groupsClient.urlTest(groupTag)
    }

    /** 测速用的空回调 handler */
    private val speedTestNoOpHandler = object : CommandClientHandler {
        override fun clearLog() {}
        override fun writeLog(message: String?) {}
        override fun writeStatus(message: StatusMessage?) {}
        override fun writeGroups(message: OutboundGroupIterator?) {}
        override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
        override fun updateClashMode(newMode: String?) {}
        override fun connected() {}
        override fun disconnected(message: String?) {}
    }

    @Synchronized
    fun speedTestTCP(outboundTag: String): Int {
        val opts = CommandClientOptions().apply {
            command = 0
            statusInterval = 0L
        }
        val client = io.solsatec.libbox.CommandClient(speedTestNoOpHandler, opts)
        // Any Throwable becomes -1, so callers must treat -1 as failure rather than as a delay.
        return try {
            client.speedTestTCP(outboundTag)
        } catch (_: Throwable) {
            -1
        }
    }

    @Synchronized
    @Throws(Exception::class)
    fun speedTestTCPIsolated(configJson: String, outboundTag: String): Int {
        // Returns -1 without touching Libbox when either input is blank or there is no context.
        if (configJson.isBlank() || outboundTag.isBlank()) return -1
        val context = singBoxProxy.context ?: return -1
        // Runs outside the try below, so a setup failure propagates to the caller instead of
        // becoming -1.
        ensureIsolatedLibboxSetup(context)
        return try {
            Libbox.speedTestTCPIsolated(
                configJson,
                outboundTag,
                newIsolatedPlatformInterface(),
            )
        } catch (_: Throwable) {
            -1
        }
    }

    @Synchronized
    @Throws(Exception::class)
    fun speedTestTCPIsolatedBatch(configJson: String, outboundTagsJson: String): String {
        // Returns "[]" for blank input, a missing context or any Throwable from Libbox. Otherwise
        // it returns the string Libbox produces.
        if (configJson.isBlank() || outboundTagsJson.isBlank()) return "[]"
        val context = singBoxProxy.context ?: return "[]"
        ensureIsolatedLibboxSetup(context)
        return try {
            Libbox.speedTestTCPIsolatedBatch(
                configJson,
                outboundTagsJson,
                newIsolatedPlatformInterface(),
            )
        } catch (_: Throwable) {
            "[]"
        }
    }

    private fun newIsolatedPlatformInterface(): PlatformInterfaceWrapper {
        // A new wrapper for each isolated call; it drops log messages and reports false for
        // includeAllNetworks.
        return object : PlatformInterfaceWrapper {
            override fun autoDetectInterfaceControl(fd: Int) {
                VPNService.protectFd(fd)
            }

            override fun writeLog(message: String) {}

            override fun includeAllNetworks(): Boolean = false
        }
    }

    /**
     * Read without the lock as a fast path, so it is volatile to make the value set inside the
     * lock visible.
     */
    @Volatile
    private var isolatedLibboxInitialized = false

    @Throws(Exception::class)
    private fun ensureIsolatedLibboxSetup(context: Context) {
        // Double-checked: the second check inside synchronized(this) stops two threads from both
        // running setup. The lock is the same monitor the @Synchronized callers already hold, so
        // re-entry does not block.
        if (isolatedLibboxInitialized) return
        synchronized(this) {
            if (isolatedLibboxInitialized) return
            // A null filesDir returns without setting the flag, so the next call tries again. The
            // working and temp dirs fall back to filesDir.
            val filesDir = context.filesDir ?: return
            val workingDir = context.getExternalFilesDir(null) ?: context.filesDir
            val tempDir = context.cacheDir ?: context.filesDir
            filesDir.mkdirs()
            workingDir.mkdirs()
            tempDir.mkdirs()
            Libbox.setup(filesDir.path, workingDir.path, tempDir.path, false)
            Libbox.redirectStderr(File(workingDir, "stderr.log").path)
            // Set only after setup and stderr redirection both succeed; if either throws, the flag
            // stays false and setup is retried next time.
            isolatedLibboxInitialized = true
        }
    }

    @Synchronized
    fun selectOutbound(groupTag: String, outboundTag: String) {
        Log.i(TAG_SINGBOX, "Singleton.selectOutbound groupTag=$groupTag outboundTag=$outboundTag")
        groupsClient.selectOutbound(groupTag, outboundTag)
    }

    /** 启动前台服务：仅 vpn 模式且未要求跳过时才需要 Activity 做 prepare */
    @Synchronized
    fun startService(context: Context) {
        // Without notification permission the start waits for its answer (823), which starts it.
        if (context is Activity && !ServiceNotification.checkPermission()) {
            // Returning before the flag is read leaves skipNextPrepare set, so a pending skip
            // still applies to the later start.
            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 823)
            return
        }
        // The flag is read and cleared under the lock before the coroutine starts, so one skip
        // applies to exactly one start, even if that start stops early.
        val skip = skipNextPrepare
        skipNextPrepare = false
        scope.launch {
            // When the service mode is rebuilt, the existing binding is reconnected before the new
            // start.
            if (Settings.rebuildServiceMode()) {
                reconnect()
            }
            if (Settings.serviceMode == "vpn" && !skip) {
                val activity = context as Activity
                // true means the consent screen was launched, and this start is abandoned.
                if (prepare(activity)) {
                    return@launch
                }
            }
            val intent = Intent(context, Settings.serviceClass())
            // The foreground service start is switched to the main thread; the preceding settings
            // work runs on IO.
            withContext(Dispatchers.Main) {
                ContextCompat.startForegroundService(context, intent)
            }
        }
    }

    /**
     * 通过 [VpnService.prepare] 判断是否已获得 VPN 权限。
     */
    fun hasVpnPermission(context: Context): Boolean {
        // VpnService.prepare returns null once the user has already granted VPN consent to this
        // app.
        return VpnService.prepare(context) == null
    }

    suspend fun prepare(activity: Activity): Boolean {
        return withContext(Dispatchers.Main) {
            try {
                // 返回 true 表示已弹出系统 VPN 授权界面
                val intent = VpnService.prepare(activity)
                if (intent != null) {
                    activity.startActivityForResult(intent, 822)
                    return@withContext true
                }
                return@withContext false
            } catch (e: Exception) {
                Log.e(TAG_SINGBOX, "prepare() error", e)
                return@withContext false
            }
        }
    }

    /** 切换通知栏上的网速显示 **/
    fun toggleSpeedDisplay (enabled: Boolean) {
        // Does nothing when there is no notification instance.
        ServiceNotification.getInstance()?.toggleSpeedDisplay(enabled);

    }

    private class GroupsClient : CommandClient.Handler {

        override fun onConnected() {
            Log.i(TAG_SINGBOX, "Groups command socket connected")
        }

        override fun onDisconnected() {
            Log.w(TAG_SINGBOX, "Groups command socket disconnected")
        }

        override fun updateGroups(newGroups: MutableList<OutboundGroup>) {
            // Each update builds one JSON snapshot of every group on the main thread and sends it
            // with type "groups".
            scope.launch(Dispatchers.Main) {
                Log.d(TAG_SINGBOX, "updateGroups -> JS callback, groups=${newGroups.size}")
                val groupsArray = JSONArray()
                for (group in newGroups) {
                    val groupObj = JSONObject().apply {
                        put("tag", group.tag)
                        put("type", group.type)
                        put("selectable", group.selectable)
                        put("selected", group.selected)
                        put("expand", group.isExpand)
                    }
                    val itemsArray = JSONArray()
                    val isUrlTestGroup = isUrlTestLikeGroupType(group.type)
                    val isSelectorGroup = isSelectorLikeGroupType(group.type)
                    if (isUrlTestGroup || isSelectorGroup) {
                        Log.i(
                            TAG_URLTEST_AUTO,
                            "[${group.tag}] type=${group.type} 当前选中(selected)=${group.selected}"
                        )
                    }
                    // The item iterator is consumed here. A group with null items still gets an
                    // empty "items" array.
                    group.items?.let { items ->
                        while (items.hasNext()) {
                            val item = items.next()
                            if (isUrlTestGroup) {
                                // The star marks the item whose tag equals the group's selected
                                // tag. For example, selected "b" marks only item "b".
                                val mark = if (item.tag == group.selected) " ★选中" else ""
                                Log.i(
                                    TAG_URLTEST_AUTO,
                                    "  └ ${item.tag}: delay=${item.urlTestDelay}ms tcpDelay=${item.urlTestTCPDelay}ms$mark"
                                )
                            }
                            val itemObj = JSONObject().apply {
                                put("tag", item.tag)
                                put("type", item.type)
                                put("delay", item.urlTestDelay)
                                put("tcpDelay", item.urlTestTCPDelay)
                                put("urlTestTime", item.urlTestTime)
                            }
                            itemsArray.add(itemObj)
                        }
                    }
                    groupObj["items"] = itemsArray
                    groupsArray.add(groupObj)
                }
                singBoxModule.myCallBack?.invokeAndKeepAlive(
                    JSONObject().apply {
                        put("type", "groups")
                        put("groups", groupsArray)
                    }
                )
            }
        }
    }

    class StatusClient : CommandClient.Handler {
        override fun updateStatus(status: StatusMessage) {
            scope.launch(Dispatchers.Main) {
                val data = JSONObject().apply {
                    put("type", "network")
                    put("memory", Libbox.formatBytes(status.memory))
                    put("goroutines", "${status.goroutines}")
                    // Traffic fields are added only when trafficAvailable is true; otherwise JS
                    // receives just memory and goroutines.
                    if (status.trafficAvailable) {
                        put("connectionsIn", "${status.connectionsIn}")
                        put("connectionsOut", "${status.connectionsOut}")
                        // Rates are formatted by Libbox.formatBytes and then given a "/s" suffix;
                        // totals get no suffix.
                        put("uplink", "${Libbox.formatBytes(status.uplink)}/s")
                        put("downlink", "${Libbox.formatBytes(status.downlink)}/s")
                        put("uplinkTotal", Libbox.formatBytes(status.uplinkTotal))
                        put("downlinkTotal", Libbox.formatBytes(status.downlinkTotal))
                    }
                }
                singBoxModule.myCallBack?.invokeAndKeepAlive(data)
            }
        }

        override fun onConnected() {}
        override fun onDisconnected() {}
    }
}
