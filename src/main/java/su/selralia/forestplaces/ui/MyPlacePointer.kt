/*
 * Draws one icon in the view's left corner, rotated against an azimuth. While isPointerState is
 * true the icon is an arrow; after setInPlace it is an in-place marker. The constructor flag
 * sideTop picks the top or bottom corner, and setAzimuth only stores the angle that the next
 * onDraw uses.
 */
package su.selralia.forestplaces.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.res.ResourcesCompat

import su.selralia.forestplaces.R

class MyPlacePointer @JvmOverloads constructor(context: Context, private val sideTop:Boolean = true) : View(context) {
    companion object{
        private const val PADDING = 0
    }

    private var azimuth = 0F
    private var placePointer: Drawable
    /**
     * True while the arrow is shown; setPointer and setInPlace check it, so each reloads the
     * drawable only when the state actually changes.
     */
    var isPointerState = true
    fun setPointer(context: Context){
        if(isPointerState) return
        placePointer = ResourcesCompat.getDrawable(context.resources,
            R.drawable.ic_arrow_up_circle_green, null)!!
        isPointerState = true
    }

    fun setInPlace(context: Context){
        if(!isPointerState) return
        placePointer = ResourcesCompat.getDrawable(context.resources,
            R.drawable.ic_in_place_green, null)!!
        isPointerState = false
    }

    override fun onDraw(canvas: Canvas) {
        // PADDING is 0, so the icon sits flush against the corner; a nonzero value would be scaled
        // from dp to pixels by the density.
        val padding = (PADDING * resources.displayMetrics.density).toInt()
        canvas.save()
        if(sideTop) {
            // Rotates by 360 minus the azimuth around the icon's centre: an azimuth of 90 turns
            // the canvas 270 degrees clockwise, which is 90 degrees counterclockwise.
            canvas.rotate(360 - azimuth, (padding + (placePointer.minimumWidth shr 1)).toFloat(),
                    (padding + (placePointer.minimumHeight shr 1)).toFloat()
            )
            placePointer.setBounds(
                    padding, padding, padding + placePointer.minimumWidth,
                    padding + placePointer.minimumHeight
            )
        } else {
            // The same rotation, but the pivot is the centre of the icon placed against the bottom
            // edge, so it depends on the view's current height.
            canvas.rotate(360 - azimuth, (padding + (placePointer.minimumWidth shr 1)).toFloat(),
                    (height - (placePointer.minimumHeight shr 1) - padding).toFloat()
            )
            placePointer.setBounds(
                    padding, height - placePointer.minimumHeight - padding, padding + placePointer.minimumWidth,
                    height - padding
            )
        }
        placePointer.draw(canvas)
        canvas.restore()
        super.onDraw(canvas)
    }

    fun setAzimuth(aAzimuth: Float) {
        azimuth = aAzimuth
    }

    init {
        placePointer = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_arrow_up_circle_green, null)!!
    }
}
