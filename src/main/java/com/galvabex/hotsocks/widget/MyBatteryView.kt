/*
 * Draws the battery on each onDraw from just two inputs, orientation and power, reusing one Paint
 * for every shape. setPower clamps and invalidates, so the next frame shows the new level; a new
 * orientation shows at the next redraw. Each draw first works out the body's bounds, then strokes
 * the outline, fills the head and finally fills a bar whose length is power percent of the body's
 * inner length.
 */
package com.galvabex.hotsocks.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A battery drawn as an outlined body with a head, filled from the side opposite the head in proportion to the
 * power, 0 empty and 100 full.
 */
class MyBatteryView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Read on every draw; this setter does not invalidate, so a change here shows at the next
     * redraw.
     */
    var orientation = BatteryViewOrientation.HORIZONTAL_RIGHT
    var power = 0
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Clamps before storing, so 150 is drawn as 100 and -5 as 0.
     */
    fun setPower(power: Int) {
        this.power = power.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Outline width in pixels; the body is inset by it so the stroke stays inside the view.
        val stroke = 2f
        val w = width.toFloat()
        val h = height.toFloat()
        val horizontal = orientation == BatteryViewOrientation.HORIZONTAL_LEFT ||
                orientation == BatteryViewOrientation.HORIZONTAL_RIGHT
        // The head takes a tenth of the long side: a 100 × 40 horizontal view gets a 10 px head.
        val head = (if (horizontal) w else h) / 10
        // Body bounds without the head, which sits on the side the orientation names.
        var left = stroke
        var top = stroke
        var right = w - stroke
        var bottom = h - stroke
        // For HORIZONTAL_RIGHT at 100 × 40 the body runs from 2 to 88 across and 2 to 38 down.
        when (orientation) {
            BatteryViewOrientation.HORIZONTAL_LEFT -> left += head
            BatteryViewOrientation.HORIZONTAL_RIGHT -> right -= head
            BatteryViewOrientation.VERTICAL_TOP -> top += head
            BatteryViewOrientation.VERTICAL_BOTTOM -> bottom -= head
        }
        paint.color = Color.DKGRAY
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        canvas.drawRect(left, top, right, bottom, paint)
        paint.style = Paint.Style.FILL
        // The head is filled in the same grey, from the body's edge out to the view's edge, over
        // the middle third of the other axis; at 100 × 40 HORIZONTAL_RIGHT that is x 88 to 100, y
        // about 13.3 to 26.7.
        when (orientation) {
            BatteryViewOrientation.HORIZONTAL_LEFT -> canvas.drawRect(0f, h / 3, left, h * 2 / 3, paint)
            BatteryViewOrientation.HORIZONTAL_RIGHT -> canvas.drawRect(right, h / 3, w, h * 2 / 3, paint)
            BatteryViewOrientation.VERTICAL_TOP -> canvas.drawRect(w / 3, 0f, w * 2 / 3, top, paint)
            BatteryViewOrientation.VERTICAL_BOTTOM -> canvas.drawRect(w / 3, bottom, w * 2 / 3, h, paint)
        }
        // 20 and below is drawn red, so exactly 20 is already red.
        paint.color = if (power <= 20) Color.RED else Color.rgb(0x2E, 0xA0, 0x43)
        // The bar keeps a gap of one stroke width inside the outline.
        val inset = stroke * 2
        val fullWidth = right - left - 2 * inset
        val fullHeight = bottom - top - 2 * inset
        // The bar grows away from the head: at power 50 in the 100 × 40 HORIZONTAL_RIGHT case it
        // spans x 6 to 45 (78 px of full width, half of it) and y 6 to 34.
        when (orientation) {
            BatteryViewOrientation.HORIZONTAL_LEFT -> canvas.drawRect(
                right - inset - fullWidth * power / 100, top + inset, right - inset, bottom - inset, paint)
            BatteryViewOrientation.HORIZONTAL_RIGHT -> canvas.drawRect(
                left + inset, top + inset, left + inset + fullWidth * power / 100, bottom - inset, paint)
            BatteryViewOrientation.VERTICAL_TOP -> canvas.drawRect(
                left + inset, bottom - inset - fullHeight * power / 100, right - inset, bottom - inset, paint)
            BatteryViewOrientation.VERTICAL_BOTTOM -> canvas.drawRect(
                left + inset, top + inset, right - inset, top + inset + fullHeight * power / 100, paint)
        }
    }
}
