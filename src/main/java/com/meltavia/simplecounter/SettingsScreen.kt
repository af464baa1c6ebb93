/*
 * Builds the counter list screen and the settings list, and supplies the press-and-hold button
 * that changes a counter's value. A press on a value button fires its click at once, then repeats
 * on a shrinking delay until release. Each call writes the value through the view model, then
 * vibrates and plays a click according to the flags it holds. The settings list keeps its own
 * switch state and copies it into the view model on each recomposition. The store items put off
 * opening the store until the next composition, where a Context can be read. The two screens swap
 * through the view model's settingsShown state.
 */
package com.meltavia.simplecounter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import theme.BackgroundColor
import theme.ButtonColor
import theme.CardBackground
import theme.TextColor

/**
 * vibrator and audioManager must be assigned before any repeat button is pressed, or the click
 * handler throws UninitializedPropertyAccessException.
 */
lateinit var vibrator: Vibrator

lateinit var audioManager: AudioManager

@Composable
public fun SettingsScreen(settingsViewModel: SettingsViewModel) {
    // counters() returns the view model's snapshot state list, so reading its size here makes a
    // removal recompose this screen and switch to the empty message.
    val counters = settingsViewModel.counters()
    Column(modifier = Modifier.background(BackgroundColor)) {
        // The actions run left to right as settings, back and save. Back finishes the activity
        // without saving, and only the check icon writes changes to storage.
        TopAppBar(
            title = { Text(text = stringResource(R.string.app_name)) },
            actions = {
                IconButton(onClick = { settingsViewModel.settingsShown().value = true }) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = ""
                    )
                }
                IconButton(onClick = { settingsViewModel.back() }) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = ""
                    )
                }
                IconButton(onClick = { settingsViewModel.save() }) {
                    Icon(
                        imageVector = Icons.Default.Done,
                        contentDescription = ""
                    )
                }
            },
            backgroundColor = BackgroundColor
        )
        // With an empty list, a centred message replaces the list.
        if (counters.size == 0) {
            Box(Modifier.fillMaxSize()) {
                Text(text = stringResource(R.string.no_counters),
                    Modifier
                        .align(Alignment.Center)
                        .padding(start = 20.dp, end = 20.dp),
                    color = TextColor,
                    fontSize = 28.sp,
                    textAlign = TextAlign.Center)
            }
        } else {
            // weight(1f) lets the list take only the space left over, so the view below it is
            // still laid out.
            LazyColumn(Modifier.weight(1f)) {
                // Items are identified by position, and each one gets its index so value changes
                // reach counters[index] in the view model. After a removal, the later items shift
                // down one place.
                items(counters.size) { SettingsItem(counter = counters[it],
                    viewModel = settingsViewModel,
                    index = it
                ) }
            }
        }
        // A plain platform View in a full-width 50 dp strip closes the column, and the list's
        // weight leaves room for it.
        AndroidView(factory = { View(it) }, modifier = Modifier.fillMaxWidth().height(50.dp))
    }
}

@Composable
public fun SettingsItem(counter: CounterState, viewModel: SettingsViewModel, index: Int) {
    // Each counter sits in its own padded card in CardBackground, and the controls inside come
    // from CounterControlsContent.
    Card(modifier = Modifier.padding(4.dp), backgroundColor = CardBackground) {
        CounterControlsContent(counter, viewModel, index)
    }
}

/**
 * value is the counter's new absolute value, not an amount to add. setValue replaces
 * counters[index].value, so any step arithmetic must already be folded into value.
 */
@Composable
public fun ValueButton(settingsViewModel: SettingsViewModel, text: String, modifier: Modifier, index: Int, value: Int) {
    // The inner 1 dp side padding keeps adjacent repeat buttons visually apart.
    RepeatingButton(
        modifier =
            modifier
                .padding(start = 1.dp, end = 1.dp),
        onClick = {
            settingsViewModel.setValue(index, value)
            vibrateIfEnabled(settingsViewModel)
            if (settingsViewModel.isSoundEnabled()) audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0F)
        },
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(backgroundColor = ButtonColor),
        contentPadding = PaddingValues(0.dp)
    ) {
        // The label is one line of small centred text, so a long label such as +1000 is clipped
        // rather than wrapped in a narrow button.
        Text(text = text, color = TextColor, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1)
    }
}

@Composable
public fun SettingsDialogs(settingsViewModel: SettingsViewModel) {
    // Setting either flag to true is a state write, which schedules the recomposition in which the
    // store is opened.
    var wasOtherProjectsClicked by remember { mutableStateOf(false) }
    var wasFeedbackClicked by remember { mutableStateOf(false) }
    // The view model is read only once, when the value is first remembered. After that, the switch
    // state is the source of truth.
    var isVibrationEnabled by remember { mutableStateOf(settingsViewModel.isVibrationEnabled()) }
    var isSoundEnabled by remember { mutableStateOf(settingsViewModel.isSoundEnabled()) }
    // LocalContext.current can only be read during composition, so click handlers set a flag and
    // the store is opened here. The flag is cleared first so it opens only once per click.
    if (wasOtherProjectsClicked) {
        wasOtherProjectsClicked = false
        openDeveloperStore(LocalContext.current)
    }
    if (wasFeedbackClicked) {
        wasFeedbackClicked = false
        openAppStore(LocalContext.current)
    }
    // These run on every recomposition, pushing the current switch states into the view model.
    settingsViewModel.setVibrationEnabled(isVibrationEnabled)
    settingsViewModel.setSoundEnabled(isSoundEnabled)
    // The list order is fixed: the title bar, the vibration switch, the sound switch, then the two
    // store items. So vibration is the first toggleable node and sound the second.
    LazyColumn(Modifier.fillMaxSize()) {
        item { SettingsScaffold(settingsViewModel) }
        // Switch state lives in this composable and is lost when settings close. Reopening
        // re-reads the view model, which by then holds the last pushed values.
        item { Switch(checked = isVibrationEnabled, onCheckedChange = { isVibrationEnabled = it }) }
        item { Switch(checked = isSoundEnabled, onCheckedChange = { isSoundEnabled = it }) }
        item { LeaveFeedbackItem(onClick = { wasFeedbackClicked = true }) }
        item { OtherProjectsItem(onClick = { wasOtherProjectsClicked = true }) }
    }
    // System back does the same as the arrow in SettingsScaffold.
    BackHandler { settingsViewModel.settingsShown().value = false }
}

// Calls onClick repeatedly while the pointer is held down, shortening the delay each time down to intervalMillis.
public fun Modifier.repeatingClickable(
    interactionSource: InteractionSource,
    enabled: Boolean,
    delayMillis: Long,
    intervalMillis: Long,
    alpha: Float,
    onClick: () -> Unit
): Modifier = composed {
    // The pointer coroutine outlives recompositions, so it reads the latest onClick through this
    // state instead of restarting on every new lambda.
    val currentClickListener by rememberUpdatedState(onClick)
    // Keying on interactionSource and enabled restarts the gesture coroutine when either changes,
    // which cancels any repeat in progress.
    pointerInput(interactionSource, enabled) {
        // coroutineScope makes each repeat job a child of the gesture block, so cancelling that
        // block cancels the repeat job with it.
        coroutineScope {
            while (isActive) {
                // requireUnconsumed = false lets the press be seen even when another handler, such
                // as the Button itself, has already consumed the down event.
                awaitPointerEventScope { awaitFirstDown(requireUnconsumed = false) }
                // The repeat loop runs in its own coroutine so that this one can wait for the
                // release at the same time.
                val repeatJob = launch {
                    var currentDelay = delayMillis
                    // This uses the enabled value captured when pointerInput started. Because
                    // enabled is a key, a change to it restarts the whole block.
                    while (enabled) {
                        // The first call happens at once on press, before any delay, so a single
                        // tap still counts.
                        currentClickListener()
                        delay(currentDelay)
                        // Each repeat shortens the wait by the alpha fraction and never goes below
                        // intervalMillis. With the defaults of 500, 0.2 and 5, the waits run 500,
                        // 400, 320, 256 and so on, settling at 5 ms.
                        currentDelay = (currentDelay - currentDelay * alpha).toLong().coerceAtLeast(intervalMillis)
                    }
                }
                awaitPointerEventScope { waitForUpOrCancellation() }
                // Release or gesture cancellation stops the repeat loop. The outer loop then waits
                // for the next press.
                repeatJob.cancel()
            }
        }
    }
}

/**
 * Opens the store page for this app, identified by the running package's name.
 */
public fun openAppStore(context: Context) {
    val appPackageName = context.packageName
    try {
        // The market: scheme opens the store app directly. If no app handles it, the web listing
        // is used instead.
        context.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$appPackageName".toUri()))
    } catch (e: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught, so any other failure from the first
        // startActivity propagates to the caller.
        context.startActivity(Intent(Intent.ACTION_VIEW,
                "https://play.google.com/store/apps/details?id=$appPackageName".toUri()))
    }
}

/**
 * Opens the publisher's list of apps, store app first. Unlike openAppStore, the target is fixed in
 * the URIs rather than taken from the package.
 */
public fun openDeveloperStore(context: Context) {
    try {
        // This uses the same fallback from the store app to the web page as openAppStore.
        context.startActivity(Intent(Intent.ACTION_VIEW, "market://search?q=pub:Sample+Studio".toUri()))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW,
                "https://play.google.com/store/apps/developer?id=Sample+Studio".toUri()))
    }
}

@Composable
public fun LeaveFeedbackItem(onClick: () -> Unit) {
    // The whole padded column is the click target, so tapping either line of text runs onClick.
    Column(
        Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .clickable {
                onClick()
            }) {
        Text(text = stringResource(id = R.string.leave_feedback),
            color = TextColor, fontSize = 18.sp)
        Text(
            text = stringResource(id = R.string.leave_feedback_description),
            color = TextColor, fontSize = 14.sp)
    }
}

@Composable
public fun OtherProjectsItem(onClick: () -> Unit) {
    // This item has the same layout as LeaveFeedbackItem, with its own title and description
    // strings.
    Column(
        Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .clickable {
                onClick()
            }) {
        Text(text = stringResource(id = R.string.other_projects),
            color = TextColor, fontSize = 18.sp)
        Text(
            text = stringResource(id = R.string.other_projects_description),
            color = TextColor, fontSize = 14.sp)
    }
}

/**
 * Takes Button's parameters plus three repeat timings for repeatingClickable. delayMillis is the
 * first wait after the immediate call, alpha is the fraction cut from each wait, and
 * intervalMillis is the floor. enabled both greys out the Button and stops the repeat loop.
 */
@Composable
public fun RepeatingButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    elevation: ButtonElevation? = ButtonDefaults.elevation(),
    shape: Shape = MaterialTheme.shapes.small,
    border: BorderStroke? = null,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    delayMillis: Long = 500L,
    intervalMillis: Long = 5L,
    alpha: Float = 0.2F,
    content: @Composable RowScope.() -> Unit
) {
    // Only the repeat modifier calls onClick: it counts the press at once, so the Button's own click
    // on release would count it twice.
    Button(
        onClick = {},
        modifier = modifier.repeatingClickable(
            interactionSource = interactionSource,
            enabled = enabled,
            delayMillis = delayMillis,
            intervalMillis = intervalMillis,
            alpha = alpha,
            onClick = onClick
        ),
        enabled = enabled,
        interactionSource = interactionSource,
        elevation = elevation,
        shape = shape,
        border = border,
        colors = colors,
        contentPadding = contentPadding,
        content = content
    )
}

/**
 * The flag is read from the view model at each press, so a switch change takes effect on the next
 * press. It uses the vibrator global that MainActivity assigns.
 */
public fun vibrateIfEnabled(settingsViewModel: SettingsViewModel) {
    if (settingsViewModel.isVibrationEnabled())
        // VibrationEffect exists only from API 26. Both branches vibrate for 100 ms, and on API 26
        // and above the amplitude is 5 on the 1 to 255 scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(100, 5))
        else @Suppress("DEPRECATION") vibrator.vibrate(100)
}

/**
 * This is the title bar of the settings list. Its arrow is the first clickable node there, and the
 * tests use it to close settings.
 */
@Composable
public fun SettingsScaffold(
    settingsViewModel: SettingsViewModel
) {
    TopAppBar(
        title = { Text(text = stringResource(R.string.settings)) },
        navigationIcon = {
            IconButton(onClick = { settingsViewModel.settingsShown().value = false }) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = ""
                )
            }
        },
        backgroundColor = BackgroundColor
    )
}
