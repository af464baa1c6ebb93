/*
 * Edits one counter in a modal dialog, holding the name and both steps as local text until the
 * user confirms. MainActivity shows the dialog while the view model's edited state holds a
 * counter. Both buttons and dismissal clear that state, which removes the dialog. Only OK writes
 * the fields back to the CounterState, so Cancel and taps outside change nothing.
 */
package com.meltavia.simplecounter

import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

/** Opened by SettingsViewModel.editCounter: changes the counter's name and steps on confirm. */
@Composable
fun EditCounterDialog(model: SettingsViewModel, state: CounterState) {
    // remember has no key, so these copies are taken once when the dialog enters composition and
    // stay local while it is open.
    var name by remember { mutableStateOf(state.name) }
    var incrementStep by remember { mutableStateOf(state.incrementStep.toString()) }
    var decrementStep by remember { mutableStateOf(state.decrementStep.toString()) }
    // Setting edited to null is what closes the dialog, because MainActivity composes it only
    // while that value is non-null.
    val close = { model.edited.value = null }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = {
                state.name = name
                // A step that is not a whole number keeps the old one.
                state.incrementStep = incrementStep.toIntOrNull() ?: state.incrementStep
                state.decrementStep = decrementStep.toIntOrNull() ?: state.decrementStep
                close()
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = close) { Text(stringResource(android.R.string.cancel)) }
        },
        text = {
            Column {
                TextField(name, { name = it }, label = { Text(stringResource(R.string.name)) })
                TextField(incrementStep, { incrementStep = it }, label = { Text(stringResource(R.string.increment_step)) })
                TextField(decrementStep, { decrementStep = it }, label = { Text(stringResource(R.string.decrement_step)) })
            }
        }
    )
}
