/*
 * Drives the whole app under Robolectric through the Compose test rule. Buttons are found by their
 * text or by position among clickable nodes, and the counter value is read back from the semantics
 * tree. Each test expects a fresh start with one default counter named Counter at 0. Timed repeats
 * run on the rule's main clock. The store items are checked through the intent the activity
 * starts, with the package manager set up to force the web fallback where needed.
 */
package com.meltavia.simplecounter

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The buttons without text, in screen order: the top bar's settings, back and save, then the
    // card's edit, remove and reset; on the settings screen, the arrow.
    private fun iconButton(index: Int) = rule.onAllNodes(hasClickAction())[index]
    private val settings get() = iconButton(0)
    private val back get() = iconButton(1)
    private val save get() = iconButton(2)
    private val edit get() = iconButton(3)
    private val remove get() = iconButton(4)
    private val reset get() = iconButton(5)
    /**
     * closeSettings shares index 0 with settings because, once settings is shown, the main top bar
     * is gone and the arrow is the first clickable node.
     */
    private val closeSettings get() = iconButton(0)

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** The value shown on the card: the one text that is a number and no button. */
    private fun value() = rule.onAllNodes(!hasClickAction()).fetchSemanticsNodes()
        .firstNotNullOf { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.toIntOrNull() }

    private fun switch(index: Int): SemanticsNodeInteraction = rule.onAllNodes(isToggleable())[index]

    /** Opens the settings, flips switch 0 (vibration) or 1 (sound) and goes back to the main screen. */
    private fun toggleSetting(index: Int) {
        settings.performClick()
        switch(index).performClick()
        closeSettings.performClick()
    }

    @Test
    fun startShowsTheAppNameAndOneCounter() {
        rule.onNodeWithText("Simple Counter").assertExists()
        rule.onNodeWithText("Counter").assertExists()
        assertEquals(0, value())
    }

    @Test
    fun plusAndMinusUseTheCountersSteps() {
        tap("+")
        assertEquals(1, value())
        tap("-")
        tap("-")
        assertEquals(-1, value())
    }

    @Test
    fun eachFixedButtonChangesTheValueByItsAmount() {
        var expected = 0
        for (amount in listOf(1000, 100, 50, 10, -10, -50, -100, -1000)) {
            // Only positive amounts get a plus sign, since a negative amount already prints its
            // own minus: +1000, then -10.
            tap(if (amount > 0) "+$amount" else "$amount")
            expected += amount
            assertEquals("after $amount", expected, value())
        }
    }

    @Test
    fun holdingPlusRepeatsFasterOverTime() {
        // The hold is split into down and up events so that the main clock can run in between and
        // let the repeat loop's delays elapse.
        rule.onNodeWithText("+").performTouchInput { down(center) }
        // With the default timings the calls fall at 0, 500, 900, 1220, 1476, 1680, 1843 and 1973
        // ms, so eight presses land within the 2 s.
        rule.mainClock.advanceTimeBy(2000)
        rule.onNodeWithText("+").performTouchInput { up() }
        // At a steady 500 ms, 2 s would give 5 presses; the shrinking delay gives more.
        assertTrue("value ${value()}", value() > 5)
        val held = value()
        // A further second after release adds nothing, which shows that the repeat job was
        // cancelled on up.
        rule.mainClock.advanceTimeBy(1000)
        assertEquals(held, value())
    }

    @Test
    fun resetSetsZero() {
        tap("+10")
        reset.performClick()
        assertEquals(0, value())
    }

    @Test
    fun removingTheOnlyCounterShowsNoCounters() {
        remove.performClick()
        rule.onNodeWithText("No counters").assertExists()
        rule.onNodeWithText("Counter").assertDoesNotExist()
    }

    private fun editTo(name: String, incrementStep: String, decrementStep: String, confirm: String = "OK") {
        edit.performClick()
        rule.onNodeWithText("Name").performTextReplacement(name)
        rule.onNodeWithText("Increment step").performTextReplacement(incrementStep)
        rule.onNodeWithText("Decrement step").performTextReplacement(decrementStep)
        tap(confirm)
    }

    @Test
    fun editChangesTheNameAndSteps() {
        editTo("Laps", "5", "3")
        rule.onNodeWithText("Laps").assertExists()
        tap("+")
        // With steps 5 and 3, the value goes 0 + 5 = 5, then 5 - 3 = 2.
        assertEquals(5, value())
        tap("-")
        assertEquals(2, value())
    }

    @Test
    fun editKeepsAStepThatIsNoNumberAndCancelKeepsAll() {
        editTo("Laps", "5", "3", confirm = "Cancel")
        rule.onNodeWithText("Counter").assertExists()
        // After the cancel the steps are still 1 and 1. "five" is not a number, so the increment
        // stays 1 while the decrement becomes 2, giving 0 + 1 - 2 = -1.
        editTo("Laps", "five", "2")
        tap("+")
        tap("-")
        assertEquals(-1, value())
    }

    @Test
    fun saveKeepsCountersAndSwitchesAcrossARestart() {
        // Only the +10 is saved, and the +100 made after save is lost on recreate. So the value
        // read back is 10, with vibration still on and sound off.
        tap("+10")
        toggleSetting(1)
        save.performClick()
        tap("+100")
        // recreate builds a new activity and with it a new view model, which reads everything back
        // from preferences.
        rule.activityRule.scenario.recreate()
        assertEquals(10, value())
        settings.performClick()
        switch(0).assertIsOn()
        switch(1).assertIsOff()
        closeSettings.performClick()
        // An empty list is stored too, and does not turn back into the first counter.
        remove.performClick()
        save.performClick()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("No counters").assertExists()
    }

    @Test
    fun backFinishesTheActivity() {
        back.performClick()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun settingsCloseWithTheArrowAndWithSystemBack() {
        settings.performClick()
        rule.onNodeWithText("Settings").assertExists()
        closeSettings.performClick()
        rule.onNodeWithText("Counter").assertExists()
        settings.performClick()
        rule.onNodeWithText("Settings").assertExists()
        Espresso.pressBack()
        rule.onNodeWithText("Counter").assertExists()
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun valuePressesVibrateOnlyWhileVibrationIsOn() {
        // The shadow wraps the top-level vibrator global that MainActivity filled, so the test
        // sees the same object the buttons vibrate.
        val vibrator = shadowOf(vibrator)
        toggleSetting(0)
        tap("+")
        // Vibration is off here, so the press leaves the shadow idle. After it is switched back
        // on, the next press vibrates for the 100 ms set in vibrateIfEnabled.
        assertFalse(vibrator.isVibrating)
        toggleSetting(0)
        tap("+")
        assertTrue(vibrator.isVibrating)
        assertEquals(100, vibrator.milliseconds)
    }

    /**
     * Returns the data URI of the next activity the app started, or null if none was started.
     * waitForIdle lets the recomposition that opens the store run first.
     */
    private fun openedBy(item: String): Uri? {
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
        return shadowOf(rule.activity).nextStartedActivity?.data
    }

    @Test
    fun storeItemsOpenTheStoreApp() {
        settings.performClick()
        assertEquals("market://details?id=com.meltavia.simplecounter", openedBy("Leave feedback").toString())
        assertEquals("market://search?q=pub:Sample+Studio", openedBy("Other projects").toString())
    }

    @Test
    fun storeItemsOpenTheWebWhereNoStoreAppIsInstalled() {
        for (page in listOf("apps/details?id=com.meltavia.simplecounter", "apps/developer?id=Sample+Studio")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/$page"))
            // Only the two web pages are registered as resolvable, each pointing to a made-up
            // browser activity.
            shadowOf(rule.activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
            })
        }
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. So the market URI fails and only the registered web pages
        // open.
        shadowOf(rule.activity.application).checkActivities(true)
        settings.performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.meltavia.simplecounter", openedBy("Leave feedback").toString())
        assertEquals("https://play.google.com/store/apps/developer?id=Sample+Studio", openedBy("Other projects").toString())
    }
}
