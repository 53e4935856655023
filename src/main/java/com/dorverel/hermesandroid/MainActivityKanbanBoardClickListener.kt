/*
 * Forwards a click to MainActivity.onKanbanBoardClick with a fixed HermesKanbanBoard, the
 * activity, the column and card containers, and the board, column, card and chip holders.
 */
package com.dorverel.hermesandroid

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class MainActivityKanbanBoardClickListener(
    private val boardHolder: Ref.ObjectRef<*>,
    private val board: HermesKanbanBoard,
    private val activity: MainActivity,
    private val columnHolder: Ref.ObjectRef<*>,
    private val columnContainer: LinearLayout,
    private val cardContainer: LinearLayout,
    private val cardHolder: Ref.ObjectRef<*>,
    private val chipHolder: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Holders are passed as Ref objects, so any value onKanbanBoardClick stores in them
        // persists after the click.
        MainActivity.onKanbanBoardClick(
            boardHolder,
            board,
            activity,
            columnHolder,
            columnContainer,
            cardContainer,
            cardHolder,
            chipHolder,
            view
        )
    }
}
