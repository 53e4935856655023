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

fun MainActivity.renderModels(root: LinearLayout): Unit = TODO()
fun MainActivity.renderProviders(root: LinearLayout): Unit = TODO()
fun MainActivity.renderAuxiliaryModels(root: LinearLayout): Unit = TODO()
fun MainActivity.Companion.onGroupClick(holder: Ref.ObjectRef<*>, label: String, container: LinearLayout, activity: MainActivity, items: MutableList<*>, listContainer: LinearLayout, otherItems: MutableList<*>, secondContainer: LinearLayout, thirdContainer: LinearLayout, view: View?): Unit = TODO()
fun MainActivity.Companion.onPanelClick(holder: Ref.ObjectRef<*>, titleInput: EditText, container: LinearLayout, statusView: TextView, countView: TextView, activity: MainActivity, inputA: EditText, inputB: EditText, inputC: EditText, inputD: EditText, view: View?): Unit = TODO()
fun MainActivity.Companion.onAuxiliaryTaskClick(titleInput: EditText, descriptionInput: EditText, activity: MainActivity, dueInput: EditText, payload: HermesAuxiliaryPayload, task: HermesAuxiliaryTask, providerInput: EditText, modelInput: EditText, saveButton: Button, holder: Ref.ObjectRef<*>, onSave: Function0<*>, view: View?): Unit = TODO()
