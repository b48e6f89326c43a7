/*
 * Draws status bar icons that show a speed figure over its unit, as white text on a transparent
 * square. Paints, icon size and baselines are computed once per density in ensureInit and shared
 * by every drawIcon call until release() clears them. generateForSpeed is the entry point: it
 * splits the byte rate with SpeedFormatter.formatShort, then draws. Any failure falls back to the
 * static menu drawable.
 */
package io.solsatec.sfa.bg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.util.Log

import androidx.core.graphics.drawable.IconCompat

import com.example.athree_singBox.R

/**
 * 状态栏网速图标生成器
 *
 * 图标上部显示速度数字，下部显示单位
 */
object SpeedIconGenerator {

    private const val TAG = "SpeedIconGenerator"

    /**
     * Shared singleton state. Only ensureInit and release are synchronized; drawing reads these
     * fields without a lock.
     */
    private var speedPaint: Paint? = null
    private var unitPaint: Paint? = null
    private var iconSize: Int = 72
    private var centerX: Float = 0f
    private var speedY: Float = 0f
    private var unitY: Float = 0f
    private var initialized = false

    @Synchronized
    private fun ensureInit(context: Context) {
        if (initialized) return

        // 按屏幕密度选择图标尺寸
        val dpi = context.resources.displayMetrics.densityDpi
        // 24 px per 160 dpi, for example 240 dpi gives 36. 120 dpi also uses 24, and any other
        // density, such as 480, uses 72.
        iconSize = when (dpi) {
            120, 160 -> 24
            240 -> 36
            320 -> 48
            640 -> 96
            else -> 72
        }

        centerX = iconSize / 2f
        // 上部 65% 给速度数字，其余给单位
        val speedHeight = iconSize * 0.65f
        val unitHeight = iconSize - speedHeight

        // 速度数字 — 上半控件
        speedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            // Text size is 1.2 times the band height, for example 56.16 px for a 72 px icon.
            textSize = speedHeight * 1.2f
        }
        run {
            // a is the absolute sum of ascent and descent. The baseline sits at a plus a third of
            // the space the band has left over.
            val a = Math.abs(speedPaint!!.ascent() + speedPaint!!.descent())
            speedY = Math.abs((speedHeight - a) / 3) + a
        }

        // 单位标签 — 下半控件
        unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = unitHeight * 1.2f
        }
        run {
            val a = Math.abs(unitPaint!!.ascent() + unitPaint!!.descent())
            // The unit baseline sits near the bottom edge, raised by a quarter of the unit band's
            // leftover space.
            unitY = iconSize - Math.abs((unitHeight - a) / 4)
        }

        // Set last, so a failure partway through leaves the next call to retry the whole setup.
        initialized = true
        Log.d(TAG, "init: size=$iconSize dpi=$dpi")
    }

    /**
     * 生成状态栏网速图标（只含速度+单位，不含方向箭头）
     *
     * @param bytesPerSecond 下载速度（字节/秒）
     * @param context       用于获取 Resources
     */
    fun generateForSpeed(bytesPerSecond: Long, context: Context): IconCompat {
        return try {
            ensureInit(context)
            val (num, unit) = SpeedTrafficMonitor.SpeedFormatter.formatShort(bytesPerSecond)
            drawIcon(num, unit, context)
        } catch (e: Exception) {
            Log.e(TAG, "generateForSpeed failed: ${e.message}")
            // Any failure in setup, formatting or drawing yields the static menu icon rather than
            // an exception to the caller.
            IconCompat.createWithResource(context, R.drawable.ic_menu)
        }
    }

    private fun drawIcon(number: String, unit: String, context: Context): IconCompat {
        // The paints are null after release(), and also before the first setup.
        val sp = speedPaint ?: return IconCompat.createWithResource(context, R.drawable.ic_menu)
        val up = unitPaint ?: return IconCompat.createWithResource(context, R.drawable.ic_menu)

        // Each call allocates a new bitmap, so icons already handed out are never redrawn.
        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // 速度数字字号：3位数缩小确保不截断
        if (number.length == 3) {
                sp.textScaleX = 0.75f  // 3位数：水平压缩，确保"999"能完整显示
            } else {
                sp.textScaleX = 0.9f
            }
        canvas.drawText(number, centerX, speedY, sp)

        // 按单位调整水平缩放
        when (unit) {
            "KB/s" -> up.textScaleX = 1.05f
            "MB/s" -> up.textScaleX = 1.0f
            "Kb/s" -> up.textScaleX = 1.05f
            "Mb/s" -> up.textScaleX = 1.0f
            else -> up.textScaleX = 0.95f
        }
        canvas.drawText(unit, centerX, unitY, up)

        return IconCompat.createWithBitmap(bitmap)
    }

    /** 释放资源（服务关闭时调用） */
    @Synchronized
    fun release() {
        // Resetting initialized makes the next ensureInit recompute sizes, which picks up a
        // changed screen density.
        speedPaint = null
        unitPaint = null
        initialized = false
    }
}
