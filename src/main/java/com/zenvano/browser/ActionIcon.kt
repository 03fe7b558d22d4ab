/*
 * Draws a small set of named glyphs into any bounds. draw centres the largest square that fits,
 * scales it to a 24-unit grid and picks the shape from the kind string; an unknown kind draws
 * nothing. Every shape uses the one stroke Paint, so the branches that switch it to fill set it
 * back to stroke afterwards. Alpha and colour filter changes apply to all later draws.
 */
package com.zenvano.browser

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/** Monochrome custom glyphs drawn from simple 24×24-unit Material-like paths. */
class ActionIcon(
    private val kind: String,
    private val tint: Int = 0xFF071D2B.toInt()
) : Drawable() {
    /**
     * Stroke width is in grid units, so it scales with the icon size.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val side = minOf(bounds.width(), bounds.height()).toFloat()
        canvas.save()
        // This centres the square on the shorter side; for example, 48×32 bounds give side 32 and
        // an x offset of 8.
        canvas.translate(bounds.left + (bounds.width() - side) / 2f, bounds.top + (bounds.height() - side) / 2f)
        // This maps grid units to pixels: side 32 gives 32/24, about 1.33 pixels per unit.
        canvas.scale(side / 24f, side / 24f)
        when (kind) {
            "back" -> line(canvas, 15f, 5f, 8f, 12f, 15f, 19f)
            "forward" -> line(canvas, 9f, 5f, 16f, 12f, 9f, 19f)
            "home" -> {
                line(canvas, 3f, 11f, 12f, 3.5f, 21f, 11f)
                line(canvas, 5.5f, 9f, 5.5f, 20.5f, 10f, 20.5f, 10f, 15f, 14f, 15f, 14f, 20.5f, 18.5f, 20.5f, 18.5f, 9f)
            }
            "refresh" -> {
                canvas.drawArc(4f, 4f, 20f, 20f, 40f, 285f, false, paint)
                line(canvas, 20f, 3.5f, 20f, 8f, 15.5f, 8f)
            }
            "bookmark", "bookmark_saved" -> {
                // Both bookmark kinds draw the same filled outline.
                val path = Path().apply { moveTo(5f, 3f); lineTo(18f, 3f); lineTo(18f, 21f); lineTo(11.5f, 17f); lineTo(5f, 21f); close() }
                paint.style = Paint.Style.FILL; canvas.drawPath(path, paint); paint.style = Paint.Style.STROKE
            }
            "shot" -> {
                line(canvas, 8f, 3f, 3f, 3f, 3f, 8f); line(canvas, 16f, 3f, 21f, 3f, 21f, 8f)
                line(canvas, 3f, 16f, 3f, 21f, 8f, 21f); line(canvas, 21f, 16f, 21f, 21f, 16f, 21f)
                canvas.drawRoundRect(7f, 8f, 17f, 16f, 1f, 1f, paint)
            }
            "marks" -> {
                val flag = Path().apply { moveTo(3.5f, 3.5f); lineTo(11.5f, 3.5f); lineTo(11.5f, 15.5f); lineTo(7.5f, 12.5f); lineTo(3.5f, 15.5f); close() }
                canvas.drawPath(flag, paint)
                // This draws two short rules beside the flag at y 6 and 12, and a full-width rule
                // at y 20.5 starting from x 3.5.
                for (y in listOf(6f, 12f, 20.5f)) line(canvas, if (y == 20.5f) 3.5f else 16f, y, 21f, y)
            }
            "import" -> { line(canvas, 3f, 13f, 3f, 21f, 21f, 21f, 21f, 13f); line(canvas, 12f, 3f, 12f, 16f); line(canvas, 7f, 11f, 12f, 16f, 17f, 11f) }
            "gallery" -> { canvas.drawRoundRect(3f, 3f, 21f, 21f, 2.5f, 2.5f, paint); canvas.drawCircle(16f, 8f, 1.5f, paint); line(canvas, 3.5f, 17f, 9f, 11f, 17f, 20.5f) }
            "settings" -> {
                val radius = 7.5f; val tooth = 2.5f
                val edges = ArrayList<PointF>()
                for (i in 0 until 6) {
                    // Each of the six teeth is five points at angle offsets from the tooth centre,
                    // with the middle pair pushed out by tooth, giving 30 points around the gear.
                    for ((angle, r) in listOf(-30f to radius, -17f to radius, -12f to radius + tooth, 12f to radius + tooth, 17f to radius)) {
                        // Subtracting 90 degrees puts the first tooth at the top, because canvas y
                        // grows downward.
                        val a = Math.toRadians((i * 60f + angle - 90f).toDouble())
                        edges += PointF(12f + cos(a).toFloat() * r, 12f + sin(a).toFloat() * r)
                    }
                }
                val gear = Path().apply {
                    edges.forEachIndexed { i, point ->
                        val prev = edges[(edges.size + i - 1) % edges.size]; val next = edges[(i + 1) % edges.size]
                        // Each corner is cut 20% of the way toward both neighbours and rounded
                        // with a quadratic curve through the corner; the indices wrap so the last
                        // corner joins the first.
                        val a = PointF(point.x * .8f + prev.x * .2f, point.y * .8f + prev.y * .2f)
                        val b = PointF(point.x * .8f + next.x * .2f, point.y * .8f + next.y * .2f)
                        if (i == 0) moveTo(a.x, a.y) else lineTo(a.x, a.y); quadTo(point.x, point.y, b.x, b.y)
                    }; close()
                }
                canvas.drawPath(gear, paint); canvas.drawCircle(12f, 12f, 3.2f, paint)
            }
            "more" -> { paint.style = Paint.Style.FILL; listOf(5f, 12f, 19f).forEach { canvas.drawCircle(12f, it, 1.5f, paint) }; paint.style = Paint.Style.STROKE }
        }
        // This undoes the translate and scale so the caller's canvas is left as it was.
        canvas.restore()
    }

    /**
     * Takes flat x,y pairs and draws an open polyline through them; the count of values must be
     * even.
     */
    private fun line(canvas: Canvas, vararg xy: Float) {
        val path = Path().apply { moveTo(xy[0], xy[1]); var i = 2; while (i < xy.size) { lineTo(xy[i], xy[i + 1]); i += 2 } }
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
