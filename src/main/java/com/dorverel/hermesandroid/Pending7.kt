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

fun MainActivity.renderDevices(root: LinearLayout): Unit = TODO()
fun MainActivity.Companion.`renderDevices$reloadPage`(activity: MainActivity): Unit = TODO()
fun MainActivity.endpointOrder(kind: String): Int = TODO()
