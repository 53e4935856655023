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

fun MainActivity.showJobs(root: LinearLayout): Unit = TODO()
fun MainActivity.Companion.`showJobs$loadJobs`(list: LinearLayout, summary: LinearLayout, activity: MainActivity): Unit = TODO()
fun MainActivity.Companion.onJobClick(activity: MainActivity, button: Button, job: HermesJob, nameInput: EditText, scheduleInput: EditText, promptInput: EditText, skillsInput: EditText, deliverInput: EditText, repeatInput: EditText, holder: Ref.ObjectRef<*>, onSave: Function0<*>, view: View?): Unit = TODO()
fun MainActivity.Companion.runDialogAction(activity: MainActivity, title: String, message: String, dialog: AlertDialog, callback: Function0<*>): Unit = TODO()
