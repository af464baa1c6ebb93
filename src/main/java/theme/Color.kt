/*
 * Fixed colours shared by the app's screens through the theme package.
 */
package theme

import androidx.compose.ui.graphics.Color

val BackgroundColor = Color(0xFFECEFF1)
val CardBackground = Color(0xFFFFFFFF)
val ButtonColor = Color(0xFFB3E5FC)
val TextColor = Color(0xFF212121)
