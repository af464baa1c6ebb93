/*
 * Holds the counters and the two feedback switches. It loads them from a private SharedPreferences
 * file when constructed and writes them back only when save() runs. Each counter field is Compose
 * state, and the list is a snapshot state list, so edits, removals and value changes redraw the
 * screen. The vibration and sound flags are plain fields: the settings list reads them when it
 * opens and pushes its switch states back in.
 */
package com.meltavia.simplecounter

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList

class CounterState(name: String, value: Int, incrementStep: Int, decrementStep: Int) {
    var name by mutableStateOf(name)
    var value by mutableIntStateOf(value)
    var incrementStep by mutableIntStateOf(incrementStep)
    var decrementStep by mutableIntStateOf(decrementStep)
}

/** The main screen's state, made by MainActivity and kept in the app's SharedPreferences by save(). */
class SettingsViewModel(private val activity: Activity) {
    /**
     * Keys are indexed by position: counter i is stored under name{i}, value{i}, incrementStep{i}
     * and decrementStep{i}.
     */
    private val preferences = activity.getSharedPreferences("counters", Context.MODE_PRIVATE)
    // With nothing stored, "count" falls back to 1 and that counter to the defaults below.
    private val counters = List(preferences.getInt("count", 1)) {
        CounterState(
            preferences.getString("name$it", "Counter")!!,
            preferences.getInt("value$it", 0),
            preferences.getInt("incrementStep$it", 1),
            preferences.getInt("decrementStep$it", 1)
        )
    }.toMutableStateList()
    private var vibrationEnabled = preferences.getBoolean("vibration", true)
    private var soundEnabled = preferences.getBoolean("sound", true)
    private val settingsShown = mutableStateOf(false)
    /** The counter that the edit dialog shows, or null while it is closed. */
    val edited = mutableStateOf<CounterState?>(null)

    fun counters(): List<CounterState> = counters

    fun setValue(index: Int, value: Int) {
        counters[index].value = value
    }

    fun resetCounter(state: CounterState) {
        state.value = 0
    }

    fun removeCounter(index: Int) {
        counters.removeAt(index)
    }

    fun editCounter(state: CounterState) {
        edited.value = state
    }

    fun back() = activity.finish()

    fun save() {
        // clear() drops every stored key first, so counters left over from a longer earlier save
        // do not linger. With zero counters, count is written as 0 and the next load yields an
        // empty list.
        val editor = preferences.edit().clear()
            .putInt("count", counters.size)
            .putBoolean("vibration", vibrationEnabled)
            .putBoolean("sound", soundEnabled)
        counters.forEachIndexed { i, counter ->
            editor.putString("name$i", counter.name)
                .putInt("value$i", counter.value)
                .putInt("incrementStep$i", counter.incrementStep)
                .putInt("decrementStep$i", counter.decrementStep)
        }
        // apply() writes to disk in the background, while the in-memory preferences hold the new
        // values at once.
        editor.apply()
    }

    fun isVibrationEnabled() = vibrationEnabled

    fun isSoundEnabled() = soundEnabled

    fun setVibrationEnabled(on: Boolean) {
        vibrationEnabled = on
    }

    fun setSoundEnabled(on: Boolean) {
        soundEnabled = on
    }

    /** True while SettingsDialogs is shown in place of the main screen. */
    fun settingsShown(): MutableState<Boolean> = settingsShown
}
