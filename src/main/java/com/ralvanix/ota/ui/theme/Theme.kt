/*
 * Wraps content in a Material 3 theme. When dynamicColor is set on Android 12 or newer, it uses
 * the system dynamic scheme; otherwise it falls back to the fixed purple dark or light scheme.
 * After each successful composition outside edit mode, it paints the status bar with the scheme's
 * primary color and sets the status bar icon appearance. It then hands the scheme and Typography
 * to MaterialTheme.
 */
package com.ralvanix.ota.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun RalvanixOTATheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic color wins over the fixed schemes, but only from API 31. For example,
        // dynamicColor true on API 30 still reaches the darkTheme branch below.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    val view = LocalView.current
    // Edit mode covers tool previews, where the view's context need not be an Activity, so the
    // window code below is skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // Requires the view's context to be the Activity itself, not a wrapper around it.
            val window = (view.context as Activity).window
            // isAppearanceLightStatusBars true asks for dark icons, so dark icons pair with the
            // dark theme, whose fixed primary bar color is the light Purple80.
            window.statusBarColor = colorScheme.primary.toArgb()
            //状态栏字体颜色矫正
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
