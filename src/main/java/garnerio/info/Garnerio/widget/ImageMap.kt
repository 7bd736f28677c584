/*
 * Draws a body image with an oval over each zone that has a pain entry, plus a text bubble above
 * one chosen zone, and reports taps to registered handlers. Zone rectangles are read once from XML
 * in init as fractions of the view. zoneRect scales them to the current view size at every draw
 * and touch, so they follow resizing. Callers register handlers, set the pain entries and call
 * showBubble; the last two invalidate, so onDraw repaints. The bubble rectangle is computed in
 * onDraw and read by onTouchEvent, so a bubble tap can only hit once the bubble has been drawn.
 */
package garnerio.info.Garnerio.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatImageView

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.PainZoneItem

import org.xmlpull.v1.XmlPullParser

/**
 * Body image whose zones (res/xml/pain_zones.xml, as fractions of the view) answer taps; the id of
 * a zone is what is stored as painZone.
 */
class ImageMap(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * onImageMapClicked gets the id of the zone that was tapped. onBubbleClicked gets the id of
     * the zone whose bubble was tapped, and it runs only after the bubble has been hidden.
     */
    interface OnImageMapClickedHandler {
        fun onImageMapClicked(id: Int, imageMap: ImageMap)
        fun onBubbleClicked(id: Int)
    }

    private val TAG = ImageMap::class.java.simpleName

    /**
     * Keeps XML order, so where zones overlap, the one listed first wins a tap; a repeated id
     * replaces the earlier rectangle.
     */
    private val zones = LinkedHashMap<Int, RectF>()
    private val handlers = ArrayList<OnImageMapClickedHandler>()
    private var painZones: List<PainZoneItem> = ArrayList()
    /**
     * Zone whose bubble is shown, or null when no bubble is shown.
     */
    private var bubbleZoneID: Int? = null
    /**
     * Set in onDraw and tested in onTouchEvent. It keeps its last bounds after the bubble hides,
     * so a bubble hit also requires bubbleZoneID.
     */
    private val bubble = RectF()

    private val zonePaint = Paint().apply { color = Color.argb(140, 220, 30, 30) }
    private val bubblePaint = Paint().apply { color = Color.argb(230, 40, 40, 40) }
    private val textPaint = Paint().apply {
        color = Color.WHITE
        textSize = 36f
        isAntiAlias = true
    }

    /**
     * Each zone tag needs numeric id, left, top, right and bottom attributes; a missing or
     * malformed one makes the conversion throw, and construction fails.
     */
    init {
        val parser = resources.getXml(R.xml.pain_zones)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "zone") {
                zones[parser.getAttributeValue(null, "id").toInt()] = RectF(
                        parser.getAttributeValue(null, "left").toFloat(),
                        parser.getAttributeValue(null, "top").toFloat(),
                        parser.getAttributeValue(null, "right").toFloat(),
                        parser.getAttributeValue(null, "bottom").toFloat())
            }
        }
        parser.close()
    }

    fun addOnImageMapClickedHandler(handler: OnImageMapClickedHandler) {
        handlers.add(handler)
    }

    fun setPainZones(painZones: ArrayList<PainZoneItem>) {
        this.painZones = painZones
        invalidate()
    }

    fun showBubble(id: Int) {
        bubbleZoneID = id
        invalidate()
    }

    /**
     * Scales the image to width x height; a size not yet measured keeps the image as it is.
     */
    fun scaleBitmap(width: Int, height: Int) {
        // Only a BitmapDrawable can be rescaled; any other drawable leaves the image untouched.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return
        if (width > 0 && height > 0) {
            setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true))
        }
    }

    private fun zoneRect(id: Int): RectF? {
        val zone = zones[id] ?: return null
        // Example: a zone spanning 0.4 to 0.6 of the width in a 500 px wide view maps to 200 to
        // 300 px.
        return RectF(zone.left * width, zone.top * height, zone.right * width, zone.bottom * height)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the finger lift counts; returning true for DOWN keeps the rest of the gesture
        // coming to this view.
        if (event.action != MotionEvent.ACTION_UP) return true
        val bubbleID = bubbleZoneID
        // The bubble is tested before the zones, so a tap on a bubble that lies over a zone
        // reports only the bubble.
        if (bubbleID != null && bubble.contains(event.x, event.y)) {
            // Cleared before the handlers run, so a handler may call showBubble again.
            bubbleZoneID = null
            invalidate()
            handlers.forEach { it.onBubbleClicked(bubbleID) }
            return true
        }
        // zoneRect cannot be null here, because every id comes from zones itself. A tap outside
        // all zones is consumed without notifying anyone.
        val id = zones.keys.firstOrNull { zoneRect(it)!!.contains(event.x, event.y) } ?: return true
        handlers.forEach { it.onImageMapClicked(id, this) }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An entry whose zone id has no rectangle is skipped; several entries on one zone stack
        // their translucent ovals.
        painZones.forEach { zoneRect(it.painZone)?.let { rect -> canvas.drawOval(rect, zonePaint) } }

        val id = bubbleZoneID ?: return
        val rect = zoneRect(id) ?: return
        // The bubble shows the strongest pain given for that zone.
        val pain = painZones.filter { it.painZone == id }.maxOfOrNull { it.painIntensity } ?: 0
        val text = context.getString(R.string.pain_zone_bubble, pain)
        // Example: for a zone whose top-left corner is at (100, 300), the bubble spans y 244 to
        // 300, and x from 100 to 132 plus the text width, which leaves 16 px of padding on each
        // side.
        bubble.set(rect.left, rect.top - 56f, rect.left + textPaint.measureText(text) + 32f, rect.top)
        canvas.drawRoundRect(bubble, 12f, 12f, bubblePaint)
        // The text baseline sits 16 px above the bubble's bottom edge.
        canvas.drawText(text, bubble.left + 16f, bubble.bottom - 16f, textPaint)
    }
}
