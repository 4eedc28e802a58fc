/*
 * Wraps one slot tap as a no-argument function by capturing every argument dragIntoSlots needs
 * when built and forwarding them unchanged on each call. The slots list and selected state are
 * mutable objects shared by reference, so changes made through them reach the creator.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vellerio.wordbuddy.data.academy.AcademyQuestion

class CampusTouchSlotAction(
    private val index: Int,
    private val present: Boolean,
    private val locked: Boolean,
    private val slots: ArrayList<String>,
    private val correct: List<String>,
    private val pieces: List<String>,
    private val complete: State<Boolean>,
    private val visible: Int,
    private val selected: MutableState<Int?>,
    private val current: State<AcademyQuestion?>,
) : () -> Unit {
    /**
     * Matching () -> Unit lets an instance stand in for any plain callback.
     */
    override fun invoke() {
        dragIntoSlots(
            index = index,
            present = present,
            locked = locked,
            slots = slots,
            correct = correct,
            pieces = pieces,
            complete = complete,
            visible = visible,
            selected = selected,
            current = current,
        )
    }
}
