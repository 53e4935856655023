/*
 * Routes a click to MainActivity.onFormSubmitClick with the server, username, password and profile
 * inputs, the activity, the button, the status holder and the onDone callback, all fixed at
 * construction.
 */
package com.dorverel.hermesandroid

import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The four inputs are forwarded by position, so swapping constructor arguments silently swaps form
 * values.
 */
class MainActivityFormSubmitClickListener(
    private val serverInput: EditText,
    private val usernameInput: EditText,
    private val passwordInput: EditText,
    private val profileInput: EditText,
    private val activity: MainActivity,
    private val button: Button,
    private val statusHolder: Ref.ObjectRef<*>,
    private val onDone: Function0<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view goes last and may be null. statusHolder is passed as the Ref itself, so
        // onFormSubmitClick can read or replace its value.
        MainActivity.onFormSubmitClick(
            serverInput,
            usernameInput,
            passwordInput,
            profileInput,
            activity,
            button,
            statusHolder,
            onDone,
            view
        )
    }
}
