package com.zenvano.browser

import android.content.Context
import android.graphics.Typeface
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.roundToInt

/** Plain view builders shared by every screen: ink text on the light surface. */
internal object Ui {
    /**
     * This is the same ink colour that ScheduleActivity.text sets directly.
     */
    private const val ink = 0xFF071D2B.toInt()
    private const val surface = 0xFFF3F7F8.toInt()

    /**
     * The value is rounded to whole pixels. At density 2.75, 16 dp becomes 44 px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    fun vertical(context: Context) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(surface)
    }

    fun title(context: Context, text: String) = TextView(context).apply {
        this.text = text
        textSize = 20f
        setTextColor(ink)
        setTypeface(typeface, Typeface.BOLD)
        setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 8))
    }

    fun button(context: Context, label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        // Labels show exactly as written instead of in upper case.
        isAllCaps = false
        setTextColor(ink)
        setOnClickListener { onClick() }
    }

    /**
     * ActionIcon has no size of its own, so the padding keeps the glyph inside the button's
     * bounds at about half their height.
     */
    fun icon(context: Context, kind: String, label: String, onClick: () -> Unit) = ImageButton(context).apply {
        setImageDrawable(ActionIcon(kind))
        contentDescription = label
        // The tooltip and the accessibility label carry the same text.
        tooltipText = label
        val pad = dp(context, 13)
        setPadding(pad, pad, pad, pad)
        setOnClickListener { onClick() }
    }

    /**
     * Every toast uses LENGTH_LONG.
     */
    fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    /** Takes the height left over in a vertical LinearLayout. */
    fun weight() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
}
