/*
 * Callback that loads jobs into the given list and summary layouts through the activity whenever
 * it is invoked.
 */
package com.dorverel.hermesandroid

import android.widget.LinearLayout

internal class JobsLoadAction(
    private val list: LinearLayout,
    private val summary: LinearLayout,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        MainActivity.loadJobs(list, summary, activity)
    }
}
