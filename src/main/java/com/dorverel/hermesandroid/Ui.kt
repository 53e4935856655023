/*
 * Holds the app's shared colour fields and builds its views in code. Each builder reads the colour
 * fields when it is called, so views made before applyPalette changes them keep the earlier
 * colours. Sizes given in dp are converted with the system display density. The text builders all
 * go through body, and card is a padded vertical layout with a rounded, bordered background from
 * rounded.
 */
package com.dorverel.hermesandroid

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * View factory and palette shared by MainActivity and the hub renderers. The themed colours are
 * read from res (with a night variant) by applyPalette; the status colours stay fixed.
 */
object Ui {
    /**
     * These defaults hold until applyPalette overwrites them; they are var so that a theme change
     * can replace them at runtime.
     */
    var ACCENT = 0xFF2563EB.toInt()
    var TEXT = 0xFF0F172A.toInt()
    var MUTED = 0xFF64748B.toInt()
    var SURFACE = 0xFFF1F5F9.toInt()
    var CARD = 0xFFFFFFFF.toInt()
    var BORDER = 0xFFE2E8F0.toInt()
    var BG = 0xFFF5F7FB.toInt()
    /**
     * const values, so these three colours stay the same whatever palette is loaded.
     */
    const val GREEN = 0xFF16A34A.toInt()
    const val ORANGE = 0xFFEA580C.toInt()
    const val RED = 0xFFDC2626.toInt()

    /**
     * The colours come from the context's current configuration, so this must run again after a
     * theme change and before the views for that theme are built.
     */
    fun applyPalette(context: Context) {
        ACCENT = context.getColor(R.color.hermes_accent)
        TEXT = context.getColor(R.color.hermes_text)
        MUTED = context.getColor(R.color.hermes_muted)
        SURFACE = context.getColor(R.color.hermes_surface)
        CARD = context.getColor(R.color.hermes_card)
        BORDER = context.getColor(R.color.hermes_border)
        BG = context.getColor(R.color.hermes_bg)
    }

    /**
     * padding is in dp and is applied equally to all four sides; v(context, 0) gives no padding.
     */
    fun v(context: Context, padding: Int): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val px = dp(padding)
        setPadding(px, px, px, px)
    }

    fun h(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun input(context: Context, hint: String, password: Boolean = false): EditText = EditText(context).apply {
        this.hint = hint
        textSize = 15f
        setTextColor(TEXT)
        setHintTextColor(MUTED)
        background = rounded(SURFACE, dp(12), BORDER)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        // Password fields add the password variation flag to the text class, which masks the typed
        // characters.
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
    }

    fun caption(context: Context, text: String): TextView = body(context, text, MUTED, 13f)

    fun sectionTitle(context: Context, text: String): TextView = body(context, text, TEXT, 15f).apply {
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(14), 0, dp(6))
    }

    fun button(context: Context, text: String, primary: Boolean = false): Button = Button(context).apply {
        this.text = text
        isAllCaps = false
        textSize = 14f
        setTextColor(if (primary) Color.WHITE else TEXT)
        background = if (primary) rounded(ACCENT, dp(12)) else rounded(SURFACE, dp(12), BORDER)
        // The minimum height comes from a dimension resource, so every button is at least that
        // tall, however short its text.
        minHeight = context.resources.getDimensionPixelSize(R.dimen.button_height)
    }

    fun body(context: Context, text: String, color: Int, size: Float): TextView = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
    }

    fun card(context: Context, child: View): LinearLayout = v(context, 14).apply {
        background = rounded(CARD, context.resources.getDimensionPixelSize(R.dimen.radius_card), BORDER)
        // The 10 dp bottom margin spaces out stacked cards; a caller that passes its own params to
        // addView replaces these, margin included.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, dp(10)) }
        addView(child, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    fun rounded(color: Int, radius: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
        // The border is always 1 dp wide; a null stroke means no border, as for primary buttons.
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * The density comes from the system resources, not the context, and the result is truncated;
     * at density 2.75, dp(12) is 33 px and dp(14) is 38 px.
     */
    private fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).toInt()
}
