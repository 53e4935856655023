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

fun MainActivity.showChatHome(root: LinearLayout) {}
fun MainActivity.Companion.`showChatHome$render`(list: LinearLayout, activity: MainActivity, sessions: List<HermesChatSession>, query: String): Unit = TODO()
fun MainActivity.Companion.onInputEditorAction(textHolder: Ref.ObjectRef<*>, activity: MainActivity, inputView: TextView, flag: Ref.BooleanRef, messagesHolder: Ref.ObjectRef<*>, messageContainer: LinearLayout, scrollView: ScrollView, sessionHolder: Ref.ObjectRef<*>, pendingHolder: Ref.ObjectRef<*>, outputView: TextView, view: TextView?, actionId: Int, event: KeyEvent?): Boolean = TODO()
fun MainActivity.Companion.handleTextResult(activity: MainActivity, json: JSONObject, resultHolder: Ref.ObjectRef<*>, flag: Ref.BooleanRef, container: LinearLayout, scrollView: ScrollView, stateHolder: Ref.ObjectRef<*>, holderA: Ref.ObjectRef<*>, holderB: Ref.ObjectRef<*>, value: String?): Unit = TODO()
fun MainActivity.Companion.`showModelChooser$lambda$171$render$169`(list: Ref.ObjectRef<LinearLayout>, allowServerDefault: Boolean, currentId: String, activity: MainActivity, models: List<HermesModel>, dialogRef: Ref.ObjectRef<AlertDialog>, onPicked: (HermesModel) -> Unit, query: String): Unit = TODO()
