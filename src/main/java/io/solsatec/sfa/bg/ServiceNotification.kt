/*
 * Keeps a VPN foreground service's ongoing notification in step with live traffic speed. show()
 * creates the channel, puts the service in the foreground with a plain text notification and, if
 * the speed setting is on, starts a SpeedTrafficMonitor whose onSpeedUpdated callbacks are
 * throttled and then re-posted under the same notification id with a bitmap speed icon from
 * SpeedIconGenerator. toggleSpeedDisplay persists the setting and starts or stops the monitor.
 * Stopping the monitor swaps the text notification back in. close() stops the monitor, frees the
 * icon paints and removes the foreground notification, so it must follow show().
 */
package io.solsatec.sfa.bg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.example.athree_singBox.R
import com.example.athree_singBox.singBoxProxy

import io.dcloud.PandoraEntry
import io.solsatec.sfa.constant.Action
import io.solsatec.sfa.database.Settings

class ServiceNotification(private val service: Service) : SpeedTrafficMonitor.SpeedCallback {

    companion object {
        private const val TAG = "ServiceNotification"
        private const val notificationId = 1
        private const val notificationChannel = "service_v2"
        private const val NOTIFICATION_GROUP = "vpn_service_group"
        private const val MIN_UPDATE_INTERVAL_MS = 800L

        /**
         * Set by show() and cleared by close(), so getInstance() returns the notifier only while
         * the service is shown.
         */
        @Volatile
        private var instance: ServiceNotification? = null

        fun getInstance(): ServiceNotification? = instance

        /**
         * From API 33 posting notifications needs a runtime permission, so the proxy's manager is
         * asked; the !! throws if that manager is null. Older releases always report true.
         */
        fun checkPermission(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                singBoxProxy.notification!!.areNotificationsEnabled()
            } else {
                true
            }
        }

        /**
         * FLAG_IMMUTABLE exists only from API 23, so older releases pass no flags.
         */
        private val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
    }

    /**
     * Throttle state: the time of the last posted update, plus the newest values that arrived too
     * early to post.
     */
    private var speedMonitor: SpeedTrafficMonitor? = null
    private var lastUpdateTime = 0L
    private var pendingRxSpeed = 0L
    private var pendingTxSpeed = 0L
    private var pendingTotalSpeed = 0L
    private var hasPendingUpdate = false

    private val notificationManager: NotificationManager? by lazy {
        service.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    }

    private val stopPendingIntent: PendingIntent by lazy {
        // setPackage limits the stop broadcast to this app's own package.
        PendingIntent.getBroadcast(
            service, 0,
            Intent(Action.serviceClose(service)).setPackage(service.packageName),
            flags
        )
    }

    private val contentIntent: PendingIntent by lazy {
        PendingIntent.getActivity(
            service, 0,
            Intent(service, PandoraEntry::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            flags
        )
    }

    /**
     * Posted when the speed display is off. It shares the id and channel with the speed version,
     * so each notify replaces the other in place.
     */
    private fun buildBaseNotification(): NotificationCompat.Builder {
        return NotificationCompat.Builder(service, notificationChannel)
            .setWhen(0)
            .setContentTitle("加速器后台")
            .setContentText("正在运行")
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_menu)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(false)
            .setGroup(NOTIFICATION_GROUP)
            .setColor(0xFF66644B.toInt())
            .addAction(0, service.getText(R.string.stop), stopPendingIntent)
    }

    private fun buildSpeedNotification(rxSpeed: Long, txSpeed: Long, totalSpeed: Long): NotificationCompat.Builder {
        val fmt = SpeedTrafficMonitor.SpeedFormatter
        // The status bar icon shows only the download figure. Upload appears only in the title
        // text.
        val icon = SpeedIconGenerator.generateForSpeed(rxSpeed, service)
        val downSpeed = fmt.format(rxSpeed)
        val upSpeed = fmt.format(txSpeed)
        return NotificationCompat.Builder(service, notificationChannel)
            .setWhen(0)
            .setContentTitle("↓ $downSpeed  ↑ $upSpeed")
            .setContentText("加速器后台 正在运行")
            .setOnlyAlertOnce(true)
            .setSmallIcon(icon)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(false)
            .setGroup(NOTIFICATION_GROUP)
            .setColor(0xFF66644B.toInt())
            .addAction(0, service.getText(R.string.stop), stopPendingIntent)
    }

    fun show() {
        instance = this

        // A missing key defaults to on. If the proxy context is null, the last in-memory Settings
        // value is kept.
        val settingsPref = singBoxProxy.context
            ?.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE)
        settingsPref?.let {
            Settings.showNetworkSpeed = it.getBoolean("show_network_speed", true)
        }

        // On API 26+ the channel must exist before startForeground posts on it.
        createNotificationChannel()

        // 先用基础通知前台化 Service
        service.startForeground(notificationId, buildBaseNotification().build())

        // 启动实时流量监控回调
        if (Settings.showNetworkSpeed) {
            startSpeedMonitor()
        }
    }

    fun close() {
        // stopSpeedMonitor re-posts the base notification, and the REMOVE flag then takes it down
        // along with the foreground state.
        stopSpeedMonitor()
        SpeedIconGenerator.release()
        instance = null
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With no manager the channel is not created and the method returns quietly.
            val notificationManager = singBoxProxy.notification ?: return
            // Drops the channel id "service", ignoring any failure, so only the "service_v2"
            // channel remains.
            try { notificationManager.deleteNotificationChannel("service") } catch (_: Exception) {}
            val notificationChannel = NotificationChannel(
                ServiceNotification.notificationChannel,
                "加速器服务",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "显示VPN连接状态和实时网速"
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            // Calling this again with the same id does not create a second channel, so show() can
            // run repeatedly.
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /** 启动实时网速回调监控（接管前台通知更新，直接渲染数字图标） */
    fun startSpeedMonitor() {
        // Guards against a second monitor delivering a second stream of callbacks.
        if (speedMonitor != null) return
        speedMonitor = SpeedTrafficMonitor(this).also { it.start() }
    }

    /** 停止实时网速回调监控 */
    fun stopSpeedMonitor() {
        speedMonitor?.stop()
        speedMonitor = null
        // Cleared so a value cached before stopping is not shown when monitoring restarts.
        hasPendingUpdate = false
        // 关闭网速后将通知恢复为基础文字
        try {
            notificationManager?.notify(notificationId, buildBaseNotification().build())
        } catch (e: Exception) {
            Log.w(TAG, "Failed to restore base notification: ${e.message}")
        }
    }

    /** 切换网速显示开关 */
    fun toggleSpeedDisplay(enabled: Boolean) {
        Settings.showNetworkSpeed = enabled
        // Persisted so the next show() restores the same choice.
        singBoxProxy.context
            ?.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE)
            ?.edit()?.putBoolean("show_network_speed", enabled)?.apply()

        if (enabled) {
            startSpeedMonitor()
        } else {
            stopSpeedMonitor()
        }
    }

    /**
     * SpeedCallback 实现 — 接收实时网速并渲染到通知图标
     * 节流：最低 800ms 更新间隔，小于阈值的更新缓存为 pending
     */
    override fun onSpeedUpdated(rxSpeed: Long, txSpeed: Long, totalSpeed: Long) {
        // Drops callbacks that arrive after the display is turned off, so they cannot overwrite
        // the restored base notification.
        if (!Settings.showNetworkSpeed) return

        val now = SystemClock.elapsedRealtime()
        // Example: a post at 1000 ms sets lastUpdateTime; a call at 1500 ms is only cached; a call
        // at 1900 ms passes (900 ≥ 800) and posts the values cached at 1500 ms.
        if (now - lastUpdateTime < MIN_UPDATE_INTERVAL_MS) {
            // 缓存最新值，等待下次窗口
            pendingRxSpeed = rxSpeed
            pendingTxSpeed = txSpeed
            pendingTotalSpeed = totalSpeed
            hasPendingUpdate = true
            return
        }

        // 有缓存值时使用缓存值
        val actualRx: Long
        val actualTx: Long
        val actualTotal: Long
        // When an early value was cached, it is posted in place of this call's arguments.
        if (hasPendingUpdate) {
            actualRx = pendingRxSpeed
            actualTx = pendingTxSpeed
            actualTotal = pendingTotalSpeed
        } else {
            actualRx = rxSpeed
            actualTx = txSpeed
            actualTotal = totalSpeed
        }
        hasPendingUpdate = false

        doNotifySpeed(actualRx, actualTx, actualTotal)
        // Set only when something is posted, so cached calls do not push the window back.
        lastUpdateTime = now
    }

    private fun doNotifySpeed(rxSpeed: Long, txSpeed: Long, totalSpeed: Long) {
        try {
            val notification = buildSpeedNotification(rxSpeed, txSpeed, totalSpeed).build()
            notificationManager?.notify(notificationId, notification)
        } catch (e: Exception) {
            Log.w(TAG, "Notification update failed: ${e.message}")
            // 降级：纯文本通知
            try {
                // Uses the static icon and only the download text, so it avoids building a bitmap
                // icon.
                val fallback = NotificationCompat.Builder(service, notificationChannel)
                    .setWhen(0)
                    .setContentTitle("↓ ${SpeedTrafficMonitor.SpeedFormatter.format(rxSpeed)}")
                    .setContentText("加速器后台 正在运行")
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_menu)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .addAction(0, service.getText(R.string.stop), stopPendingIntent)
                notificationManager?.notify(notificationId, fallback.build())
            } catch (fallbackErr: Exception) {
                Log.e(TAG, "Fallback notification also failed: ${fallbackErr.message}")
            }
        }
    }
}
