/*
 * Draws one counter's card in Compose: a header with the counter's name and edit, remove and reset
 * buttons, a middle band showing the current value between step-sized minus and plus buttons, and
 * a bottom grid of fixed-amount buttons. Each action goes to the SettingsViewModel. Edit and reset
 * pass the CounterState, while remove and each ValueButton pass index, and the value buttons also
 * pass a target value computed here from state.value. The card keeps no counter data of its own
 * and redraws from the state it is given.
 */
package com.meltavia.simplecounter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.CardBackground
import theme.TextColor

@Composable
fun CounterControlsContent(
    state: CounterState,
    model: SettingsViewModel,
    index: Int
) {
    Column(modifier = Modifier.fillMaxWidth().background(CardBackground)) {
        var headerHeight by remember { mutableStateOf(0) }
        var actionsWidth by remember { mutableStateOf(0) }

        // The name is aligned to the start and the action row to the end of the same Box, so they
        // share one line; maxLines = 1 keeps the name to a single line.
        Box(modifier = Modifier.fillMaxSize().onSizeChanged { headerHeight = it.height }) {
            Text(
                text = state.name,
                modifier = Modifier
                    .padding(start = 8.dp, top = 4.dp)
                    .background(CardBackground)
                    .align(Alignment.CenterStart),
                color = TextColor,
                fontSize = 22.sp,
                maxLines = 1
            )
            Row(modifier = Modifier.align(Alignment.CenterEnd).onSizeChanged { actionsWidth = it.width }) {
                IconButton(onClick = { model.editCounter(state) }, modifier = Modifier.size(44.dp)) {
                    Icon(Icons.Default.Edit, contentDescription = null)
                }
                // Edit and reset receive the state object, but remove receives index, so
                // that index must be this counter's position in the model.
                IconButton(onClick = { model.removeCounter(index) }, modifier = Modifier.size(44.dp)) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
                IconButton(onClick = { model.resetCounter(state) }, modifier = Modifier.size(44.dp)) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
            }
        }

        Box(modifier = Modifier.fillMaxSize().padding(start = 2.dp, top = 2.dp, end = 2.dp)) {
            // The font size is 40 minus 1.5 per character of the printed value, so 7 gives 38.5sp,
            // 1234 gives 34sp and -250 (four characters, counting the sign) also gives 34sp.
            Text(
                text = state.value.toString(),
                modifier = Modifier
                    .padding(start = 8.dp, top = 4.dp)
                    .background(CardBackground)
                    .fillMaxSize()
                    .align(Alignment.Center),
                color = TextColor,
                // Shrink the font as the number gets longer
                fontSize = (40 - state.value.toString().length * 1.5).sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            // The plus button adds incrementStep and the minus button subtracts decrementStep, so
            // the two steps can differ. Both targets are worked out from state.value at
            // composition, so the button sends an absolute value rather than a delta.
            ValueButton(model, "+", Modifier.align(Alignment.CenterEnd), index, state.value + state.incrementStep)
            ValueButton(model, "-", Modifier.align(Alignment.CenterStart), index, state.value - state.decrementStep)
        }

        // The two halves each have weight 1 and the spacer has weight 0.2, so each half gets 1/2.2
        // of the row, about 45 percent, and the gap gets about 9 percent.
        Row(
            modifier = Modifier
                .padding(start = 2.dp, top = 2.dp, end = 2.dp)
                .background(CardBackground)
                .fillMaxWidth()
        ) {
            Box(modifier = Modifier.align(Alignment.CenterVertically).weight(1f).fillMaxWidth()) {
                Row(modifier = Modifier.align(Alignment.Center)) {
                    // Each column stacks two buttons, so the minus grid reads -50 and -10 across
                    // its top row and -1000 and -100 across its bottom row.
                    Column(modifier = Modifier.weight(1f)) {
                        ValueButton(model, "-50", Modifier.fillMaxWidth(), index, state.value - 50)
                        ValueButton(model, "-1000", Modifier.fillMaxWidth(), index, state.value - 1000)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        ValueButton(model, "-10", Modifier.fillMaxWidth(), index, state.value - 10)
                        ValueButton(model, "-100", Modifier.fillMaxWidth(), index, state.value - 100)
                    }
                }
            }
            Spacer(modifier = Modifier.weight(0.2f))
            Box(modifier = Modifier.align(Alignment.CenterVertically).weight(1f).fillMaxWidth()) {
                Row(modifier = Modifier.align(Alignment.Center)) {
                    // This mirrors the minus side, giving +10 and +50 on top and +100 and +1000
                    // below. Every target is state.value plus a fixed amount, independent of the
                    // counter's own steps.
                    Column(modifier = Modifier.weight(1f)) {
                        ValueButton(model, "+10", Modifier.fillMaxWidth(), index, state.value + 10)
                        ValueButton(model, "+100", Modifier.fillMaxWidth(), index, state.value + 100)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        ValueButton(model, "+50", Modifier.fillMaxWidth(), index, state.value + 50)
                        ValueButton(model, "+1000", Modifier.fillMaxWidth(), index, state.value + 1000)
                    }
                }
            }
        }
    }
}
