/*
 * Sets up the single activity. It fills the vibrator and audioManager globals that the repeat
 * buttons read, then creates the view model. It shows either the settings list or the main screen,
 * and draws the edit dialog on top while a counter is being edited.
 */
package com.meltavia.simplecounter

import android.media.AudioManager
import android.os.Bundle
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val model = SettingsViewModel(this)
        setContent {
            MaterialTheme {
                if (model.settingsShown().value) SettingsDialogs(model) else SettingsScreen(model)
                model.edited.value?.let { EditCounterDialog(model, it) }
            }
        }
    }
}
