package su.selralia.forestplaces.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.location.Location
import android.util.AttributeSet
import android.util.DisplayMetrics

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.gms.maps.GoogleMap

import su.selralia.forestplaces.R

/**
 * Draws a scale bar in the bottom-right corner. Its length is rounded down to a value from METERS,
 * so the bar never represents more ground than one inch of screen covers.
 */
class MapScaleBar(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    AppCompatImageView(
        context, attrs, defStyleAttr
    ) {
    private var mMap: GoogleMap? = null
    private var mXOffset = 10f
    private var mYOffset = 10f
    private var mLineWidth = 4f
    private var mTextSize = 15f
    private var mTextPadding = 4f
    private var mXdpi = 0f
    private var mYdpi = 0f
    var mColorMode = ColorMode.COLOR_MODE_AUTO

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    enum class ColorMode {
        COLOR_MODE_AUTO,
        COLOR_MODE_DARK,
        COLOR_MODE_WHITE // for GoogleMap.MAP_TYPE_HYBRID and GoogleMap.MAP_TYPE_SATELLITE
    }

    fun addTarget(map: GoogleMap) {
        mMap = map
        // GoogleMap keeps one camera-move listener, so this replaces any listener set earlier.
        // Every camera move redraws the bar.
        map.setOnCameraMoveListener { invalidate() }
    }

    /**
     * Method for sizes converting, for magic numbers resolving
     *
     * @param lineWidth line width, scaled by the screen density
     */
    private fun setLineWidth(lineWidth: Float) {
        mLineWidth = dpToPx(lineWidth)
    }

    private fun setTextSize(textSize: Float) {
        mTextSize = dpToPx(textSize)
    }

    private fun setTextPadding(textPadding: Float) {
        mTextPadding = dpToPx(textPadding)
    }

    private fun dpToPx(dp: Float): Float {
        // Scales by ydpi over the 160 dpi baseline. For example, at 320 ydpi a default width of 4
        // becomes 8.
        return dp * (mYdpi / DisplayMetrics.DENSITY_DEFAULT)
    }

    public override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until addTarget has supplied a map.
        if (mMap == null) return
        canvas.save()
        drawScaleBarPicture(canvas)
        canvas.restore()
    }

    private fun drawScaleBarPicture(canvas: Canvas) {
        when (mColorMode){
            ColorMode.COLOR_MODE_WHITE -> drawXMetric(canvas, Color.WHITE, Color.GRAY)
            ColorMode.COLOR_MODE_AUTO -> {
                // Satellite and hybrid imagery is dark, so AUTO uses a white fill there and gray
                // elsewhere.
                if (mMap!!.mapType == GoogleMap.MAP_TYPE_SATELLITE || mMap!!.mapType == GoogleMap.MAP_TYPE_HYBRID)
                    drawXMetric(canvas, Color.WHITE, Color.GRAY)
                else
                    drawXMetric(canvas, Color.GRAY, Color.WHITE)}
            else -> drawXMetric(canvas, Color.GRAY, Color.WHITE)
        }
    }

    private fun drawXMetric(canvas: Canvas, colorFill: Int, colorStroke: Int) {
        // Two points xdpi pixels apart, one inch horizontally, centred on this view's middle in
        // the map's coordinates (the bar lies over the map, in the same parent). The ground
        // distance between them sets the scale.
        val (p1, p2) = with(mMap!!.projection) {
            Pair(fromScreenLocation(Point((left + width / 2 - mXdpi / 2).toInt(), top + height / 2)),
                    fromScreenLocation(Point((left + width / 2 + mXdpi / 2).toInt(), top + height / 2)))
        }
        val (xPlace1, xPlace2) = Pair(
            Location("ScaleBar location p1"),
            Location("ScaleBar location p2")
        )
        xPlace1.latitude = p1.latitude
        xPlace2.latitude = p2.latitude
        xPlace1.longitude = p1.longitude
        xPlace2.longitude = p2.longitude

        // Now, we store graphic options for Paints instances init:
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = colorFill
        val strokePaint = Paint(fillPaint)
        strokePaint.color = colorStroke
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = mLineWidth / 5F
        // Set paint options for texts rendering:
        val textFillPaint = Paint(fillPaint)
        textFillPaint.textSize = mTextSize
        val textStrokePaint = Paint(strokePaint)
        textStrokePaint.textSize = mTextSize
        // Now, let's get final pixels length from precise meters:
        val distanceBetweenPoints = xPlace1.distanceTo(xPlace2) // length in meters
        // Don't draw ans stretched scale bar,
        // use precomputed value for nearest pixels length:
        val xLinePxApproximate =
                findNextSmallestInUnit(distanceBetweenPoints) * (mXdpi / distanceBetweenPoints)
        // Notice, that it's not necessary variate by ydpi

        // Now, let's get metrics string for place under the bar:
        val scaleBarString =
                scaleBarLengthText(findNextSmallestInUnit(distanceBetweenPoints).toInt())
        // & actual pixels placement point for text drawing:
        val textRect = Rect()
        textFillPaint.getTextBounds(
            scaleBarString, 0, scaleBarString.length,
            textRect
        )
        val textPos = PointF(
            canvas.width - mXOffset - textRect.width() - mTextPadding,
            canvas.height - mYOffset - 2 * mTextPadding - mLineWidth
        )
        // Build up the path for line drawing:
        val p = Path()
        p.fillType = Path.FillType.EVEN_ODD
        // The outline starts at the bottom-right corner and runs left along a bar mLineWidth
        // thick. At the left end a tick mLineWidth wide rises 0.6 text heights, then the outline
        // returns along the top of the bar.
        p.moveTo(canvas.width - mXOffset, canvas.height - mYOffset - mTextPadding)
        p.rLineTo(-xLinePxApproximate + mLineWidth, 0F)
        p.rLineTo(-mLineWidth, 0F)
        p.rLineTo(0F, -mLineWidth)
        p.rLineTo(0F, -textRect.height() * 0.6F)
        p.rLineTo(mLineWidth, 0F)
        p.rLineTo(0F, textRect.height() * 0.6F)
        p.rLineTo(xLinePxApproximate - mLineWidth, 0F)
        p.close()

        // & canvas drawing routines:
        canvas.drawPath(p, fillPaint)
        // The stroke is drawn after the fill so that the contrasting outline stays visible.
        canvas.drawPath(p, strokePaint)
        // The text outline is drawn first and the fill on top of it, leaving a contrasting halo
        // around the glyphs.
        canvas.drawText(scaleBarString, textPos.x, textPos.y, textStrokePaint)
        canvas.drawText(scaleBarString, textPos.x, textPos.y, textFillPaint)
    }


    /**
     * Returns the largest METERS entry not above meters, for example 740 gives 500. Values below 1
     * give 1, and values above the last entry give 2000000. return@forEach only skips to the next
     * element.
     */
    private fun findNextSmallestInUnit(meters: Float): Int {
        var number = METERS[0]
        METERS.forEach {
            if (it - meters > 0) return@forEach
            number = it
        }
        return number
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is one inch, the longest the bar can be. The height leaves room for two text
        // lines, paddings and the bar.
        setMeasuredDimension(
            mXdpi.toInt(),
            (4 * mTextPadding + 2 * mTextSize + mLineWidth).toInt()
        )
    }

    private fun scaleBarLengthText(meters: Int): String {
        if (meters >= 1000) {
            val format = context.getString(R.string.format_distance_km_brief)
            // Every METERS entry of 1000 or more is a multiple of 1000, so this integer division
            // loses nothing.
            return String.format(format, meters / 1000)
        }
        val format = context.getString(R.string.format_distance_m_brief)
        return String.format(format, meters)
    }

    companion object {
        private val METERS = intArrayOf(
            1,
            2,
            3,
            5,
            10,
            20,
            30,
            50,
            100,
            200,
            300,
            500,
            1000,
            2000,
            3000,
            5000,
            10000,
            20000,
            30000,
            50000,
            100000,
            200000,
            500000,
            1000000,
            2000000
        )
    }

    // Scale the default sizes by the screen density
    init {
        // This block must stay after the property declarations. It scales their defaults once;
        // placed earlier, the initializers would reset them to unscaled values.
        mXdpi = context.resources.displayMetrics.xdpi
        mYdpi = context.resources.displayMetrics.ydpi
        setLineWidth(mLineWidth)
        setTextSize(mTextSize)
        setTextPadding(mTextPadding)
    }
}
