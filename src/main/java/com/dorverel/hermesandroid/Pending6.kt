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

fun MainActivity.renderKanban(root: LinearLayout): Unit = TODO()
fun MainActivity.renderLogs(root: LinearLayout): Unit = TODO()
fun MainActivity.Companion.`renderKanban$reloadPage$593`(activity: MainActivity): Unit = TODO()
fun MainActivity.Companion.onKanbanBoardClick(holder: Ref.ObjectRef<*>, board: HermesKanbanBoard, activity: MainActivity, columnHolder: Ref.ObjectRef<*>, columnContainer: LinearLayout, cardContainer: LinearLayout, cardHolder: Ref.ObjectRef<*>, boardHolder: Ref.ObjectRef<*>, view: View?): Unit = TODO()
fun MainActivity.Companion.runKanbanTaskAction(dialog: AlertDialog, title: String, task: HermesKanbanTask, activity: MainActivity, message: String, onDone: Function0<*>): Unit = TODO()
fun MainActivity.Companion.handleLoadedList(layout: LinearLayout, activity: MainActivity, firstHolder: Ref.ObjectRef<*>, secondHolder: Ref.ObjectRef<*>, otherLayout: LinearLayout, input: EditText, list: List<*>?): Unit = TODO()
fun MainActivity.Companion.handleLoadFailure(layout: LinearLayout, activity: MainActivity, otherLayout: LinearLayout, holder: Ref.ObjectRef<*>, input: EditText, throwable: Throwable?): Unit = TODO()
fun MainActivity.Companion.runLogFileAction(row: HermesLogFileRow, holder: Ref.ObjectRef<*>, otherHolder: Ref.ObjectRef<*>, activity: MainActivity, container: LinearLayout, input: EditText): Unit = TODO()
fun MainActivity.Companion.onOptionClick(holder: Ref.ObjectRef<*>, label: String, activity: MainActivity, container: LinearLayout, firstHolder: Ref.ObjectRef<*>, secondHolder: Ref.ObjectRef<*>, rowContainer: LinearLayout, view: View?): Unit = TODO()
fun MainActivity.Companion.`renderLogs$renderContent`(logBox: LinearLayout, currentText: Ref.ObjectRef<String>, activity: MainActivity, query: EditText): Unit = TODO()
