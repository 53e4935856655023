package com.dorverel.hermesandroid

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// PLACEHOLDER: removed when the page is written.

fun MainActivity.renderCodingAgents(root: LinearLayout): Unit = TODO()
fun MainActivity.renderUsage(root: LinearLayout): Unit = TODO()
fun MainActivity.renderPerformance(root: LinearLayout): Unit = TODO()
fun MainActivity.renderPreviewUpdate(root: LinearLayout): Unit = TODO()
fun MainActivity.Companion.onCodingAgentClick(activity: MainActivity, button: Button, enabled: Boolean, firstInput: EditText, secondInput: EditText, status: HermesCodingAgentStatus, holder: Ref.ObjectRef<*>, view: View?): Unit = TODO()
