/*
 * Draws a 230-degree ring of 22 separated segments starting at 160 degrees, and colors every
 * segment up to currentIndex as selected. The segment angles are built once in init, onLayout sets
 * the drawing bounds, and draw paints each segment in its current color. A touch on the ring band
 * becomes a segment index, which setIndex uses to recolor the segments, report to
 * degreeSelectListener and redraw.
 */
package com.galvabex.hotsocks.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

open class CustomDegreeRing(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {
    /**
     * Must be set before a touch lands on the ring or setIndex runs with a callback, since both
     * call it without a check.
     */
    lateinit var degreeSelectListener: OnDegreeSelectListener
    private var arcPaint: Paint = Paint()
    private var arcRect: RectF = RectF()
    private val hotDegreeAreas = ArrayList<CustomHotDegreeArea>()
    private val selectColor = Color.parseColor("#dd6e57")
    private val normalColor = Color.parseColor("#F2F2F2")
    var currentIndex: Int = 0

    companion object {
        const val START_ANGLE: Float = 160F
        const val SWEEP_ANGLE: Float = 230F
        const val STROKE_WIDTH: Float = 60F
        const val DEGREE_COUNT: Int = 22

        const val DECORATION_ANGLE: Float = 2F
        const val TAG = "CustomDegreeRing"
    }

    init {
        arcPaint.strokeWidth = STROKE_WIDTH
        arcPaint.strokeCap = Paint.Cap.BUTT
        arcPaint.isAntiAlias = true
        arcPaint.style = Paint.Style.STROKE

        // Each segment gets 230/22 ≈ 10.45 degrees minus a 2-degree gap. Segment 0 starts at 160
        // and segment 21 at 160 + 21 × 10.45 ≈ 379.5, which wraps to 19.5, so the ring ends at 30.
        for (item in 0 until DEGREE_COUNT) {
            val hotDegreeArea = CustomHotDegreeArea()
            // set color
            hotDegreeArea.color = normalColor
            // set angle
            hotDegreeArea.decoration = DECORATION_ANGLE
            hotDegreeArea.sweepDegree =
                (SWEEP_ANGLE / DEGREE_COUNT) - hotDegreeArea.decoration
            hotDegreeArea.startAngle =
                (START_ANGLE + (item * (SWEEP_ANGLE / DEGREE_COUNT))) % 360
            hotDegreeAreas.add(hotDegreeArea)
        }

    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        for (item in hotDegreeAreas) {
            // One Paint is shared, so its color is reset for every segment before drawing.
            arcPaint.color = item.color
            canvas?.drawArc(
                arcRect,
                item.startAngle,
                item.sweepDegree,
                false,
                arcPaint
            )
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // The oval is inset by the full stroke width on every side; a stroke is centered on its
        // path, so the ring's outer edge sits half a stroke inside the view.
        arcRect.set(
            STROKE_WIDTH,
            STROKE_WIDTH,
            right - left - STROKE_WIDTH,
            bottom - top - STROKE_WIDTH
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The radius comes from the width alone, so the ring is treated as centered in the view.
        val radius: Int = width / 2
        val centerX: Int = width / 2
        val centerY: Int = height / 2
        val distance =
            sqrt(
                event!!.x.minus(centerX).absoluteValue
                    .pow(2.0F) +
                        event.y.minus(centerY).absoluteValue
                    .pow(2.0F)
            )
        // Accepts only touches whose distance from the center lies between width/2 − 120 and
        // width/2, a band that covers the drawn stroke.
        if (distance < radius && radius - distance < STROKE_WIDTH + STROKE_WIDTH) {
            Log.d(TAG, "onTouchEvent: on ring")
            val degree =
                findPointAngle(
                    event.x.toDouble(),
                    event.y.toDouble(),
                    centerX.toDouble(),
                    centerY.toDouble()
                )
            Log.d(TAG, "degree: $degree")
            /*
            * 160 200 240 280 320 000 40 80 120
            * */
            if (degree > START_ANGLE || degree < 30) {
                val index = getIndex(degree)
                Log.d(TAG, "onTouchEvent: index $index ")
                onDegreeSelector(index)
            }
        }
        return super.onTouchEvent(event)
    }

    private fun getIndex(degree: Double): Int {
        // Shifts the angle so the ring start becomes 0, then divides by one segment width. For
        // example, 200 degrees gives 40 / 10.45 → 3, and 20 degrees gives 220 / 10.45 → 21.
        return (abs(degree + 360 - START_ANGLE) % 360 / (SWEEP_ANGLE / DEGREE_COUNT)).toInt()
    }

    // Angle of (x, y) around (cx, cy) in whole degrees, from 0 up to 360
    private fun findPointAngle(x: Double, y: Double, cx: Double, cy: Double): Double {
        val x1 = x - cx
        val y1 = y - cy
        val distance = sqrt(x1 * x1 + y1 * y1).toFloat()
        val ax = x1 / distance
        var modifyAngle = 1
        // acos only yields 0 to 180 degrees, so points above the center (smaller screen y) are
        // negated and then moved up by 360. This measures clockwise from the positive x axis, the
        // same way drawArc does.
        if (y < cy)
            modifyAngle = -1
        val radian = acos(ax) * modifyAngle
        val angle = Math.round(radian / PI * 180).toDouble()
        return if (angle >= 0) angle else angle + 360
    }

    private fun onDegreeSelector(index: Int) {
        setIndex(index)
    }

    fun setIndex(index: Int) {
        setIndex(index, true)
    }

    /**
     * Colors every segment up to index as selected, so the ring fills like a progress bar. An
     * index of 21 or more selects them all and a negative one selects none; isCallback false skips
     * the listener.
     */
    fun setIndex(index: Int, isCallback: Boolean) {
        val areaLen = hotDegreeAreas.size
        for (i in 0 until areaLen) {
            // set color
            hotDegreeAreas[i].color = if (i <= index) selectColor else normalColor
        }
        currentIndex = index
        if (isCallback)
            degreeSelectListener.select(index)
        // Schedules a redraw so the new colors reach draw.
        invalidate()
    }


    /**
     * Per-segment angles and color, mutable and read by draw; toString leaves out decoration.
     */
    class CustomHotDegreeArea {
        var startAngle = 0F
        var sweepDegree = 0F
        var color = 0
        var decoration = 0F
        override fun toString(): String {
            return "CustomHotDegreeArea(startAngle=$startAngle, sweepDegree=$sweepDegree, color=$color)"
        }
    }

    interface OnDegreeSelectListener {
        fun select(index: Int)
    }
}
