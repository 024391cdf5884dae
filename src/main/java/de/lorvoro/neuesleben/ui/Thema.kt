/*
 * Builds the app's Material 3 theme from one dark/light flag, taken from ThemaModus.dunkel unless
 * the caller forces a value. That single flag picks the color scheme, the headline typography and
 * the corner radii together, so they always switch as a set. Its negation, the warm flag, is
 * published through LocalWarm so that ampel() can pick status colors that fit the active scheme.
 * ampel() must run inside Thema, because otherwise LocalWarm falls back to its default and
 * MaterialTheme.colorScheme is not this theme's scheme.
 */
package de.lorvoro.neuesleben.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lorvoro.neuesleben.R

/**
 * Defaults to true, so any composable that reads it outside Thema gets the warm variant.
 */
val LocalWarm = compositionLocalOf { true }

/**
 * Body text family with regular and bold faces from separate files; typografie only ever asks it
 * for Normal or Bold.
 */
val SchriftText = FontFamily(
    Font(R.font.atkinson_regular, FontWeight.Normal),
    Font(R.font.atkinson_bold, FontWeight.Bold),
)

/**
 * Both entries load the same variable font file and pin its weight axis to 600 or 700 to match the
 * declared FontWeight, with the optical-size axis at 40. The opt-in is needed because
 * variationSettings is an experimental text API.
 */
@OptIn(ExperimentalTextApi::class)
val SchriftSerif = FontFamily(
    Font(R.font.source_serif4, FontWeight.SemiBold, FontStyle.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(600), FontVariation.Setting("opsz", 40f))),
    Font(R.font.source_serif4, FontWeight.Bold, FontStyle.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(700), FontVariation.Setting("opsz", 40f))),
)

/** Warm — helles Farbschema. */
private val Warm = lightColorScheme(
    primary = Color(0xFF2A2420), onPrimary = Color(0xFFFFFAF3),
    primaryContainer = Color(0xFFF3E9DC), onPrimaryContainer = Color(0xFF2A2420),
    secondary = Color(0xFF9A4A2A), onSecondary = Color(0xFFFFFAF3),
    secondaryContainer = Color(0xFFF7E4D8), onSecondaryContainer = Color(0xFF6E3319),
    tertiary = Color(0xFF8A5A00),
    tertiaryContainer = Color(0xFFFFF3DF), onTertiaryContainer = Color(0xFF5A3600),
    background = Color(0xFFF7F1E8), onBackground = Color(0xFF2A2420),
    surface = Color(0xFFFFFAF3), onSurface = Color(0xFF2A2420),
    surfaceVariant = Color(0xFFF0E6D8), onSurfaceVariant = Color(0xFF6B5F56),
    error = Color(0xFFA02020),
    errorContainer = Color(0xFFFDE8E8), onErrorContainer = Color(0xFF6B1414),
    outline = Color(0xFFE3D8CA), outlineVariant = Color(0xFFEDE4D8),
)

/** Dunkel — dunkles Farbschema. */
private val Dunkel = darkColorScheme(
    primary = Color(0xFF4FB39B), onPrimary = Color(0xFF0C1512),
    primaryContainer = Color(0xFF1B2422), onPrimaryContainer = Color(0xFF9FE0CC),
    secondary = Color(0xFF9FE0CC), onSecondary = Color(0xFF0C1512),
    secondaryContainer = Color(0xFF1B2422), onSecondaryContainer = Color(0xFF9FE0CC),
    tertiary = Color(0xFFFFC069),
    tertiaryContainer = Color(0xFF3A2A10), onTertiaryContainer = Color(0xFFFFE2B8),
    background = Color(0xFF101413), onBackground = Color(0xFFF2F5F3),
    surface = Color(0xFF182220), onSurface = Color(0xFFF2F5F3),
    surfaceVariant = Color(0xFF243230), onSurfaceVariant = Color(0xFF8FA39C),
    error = Color(0xFFFF8A8A),
    errorContainer = Color(0xFF3B1A1A), onErrorContainer = Color(0xFFFFC9C9),
    outline = Color(0xFF2A3532), outlineVariant = Color(0xFF1F2927),
)

/** Ampelfarben passend zum aktiven Schema (siehe LocalWarm). */
@Composable
fun ampel(): AmpelFarben {
    // Reads the local rather than ThemaModus, so a subtree forced dark through erzwungenDunkel
    // also gets the dark colors here.
    val warm = LocalWarm.current
    // Only the first three colors differ between the two branches; the fourth is the outline of
    // whichever scheme is active.
    return if (warm)
        AmpelFarben(Color(0xFF2E7D4F), Color(0xFFD99A00), Color(0xFFC62828),
            MaterialTheme.colorScheme.outline)
    else
        AmpelFarben(Color(0xFF4FB39B), Color(0xFFFFC069), Color(0xFFFF6B6B),
            MaterialTheme.colorScheme.outline)
}

/**
 * With serif true, headlines use SchriftSerif at SemiBold, otherwise SchriftText at Bold. Title,
 * body and label styles are the same either way.
 */
private fun typografie(serif: Boolean): Typography {
    val kopfSchrift = if (serif) SchriftSerif else SchriftText
    // The default Material styles supply every property that is not overridden, and every role
    // left out of the constructor keeps its default.
    val base = Typography()
    return Typography(
        headlineLarge = base.headlineLarge.copy(fontFamily = kopfSchrift, fontWeight = if (serif) FontWeight.SemiBold else FontWeight.Bold, fontSize = 34.sp, lineHeight = 38.sp),
        headlineMedium = base.headlineMedium.copy(fontFamily = kopfSchrift, fontWeight = if (serif) FontWeight.SemiBold else FontWeight.Bold, fontSize = 28.sp, lineHeight = 32.sp),
        headlineSmall = base.headlineSmall.copy(fontFamily = kopfSchrift, fontWeight = if (serif) FontWeight.SemiBold else FontWeight.Bold, fontSize = 24.sp, lineHeight = 28.sp),
        titleLarge = base.titleLarge.copy(fontFamily = SchriftText, fontWeight = FontWeight.Bold, fontSize = 21.sp),
        titleMedium = base.titleMedium.copy(fontFamily = SchriftText, fontWeight = FontWeight.Bold, fontSize = 18.sp),
        bodyLarge = base.bodyLarge.copy(fontFamily = SchriftText, fontSize = 18.sp, lineHeight = 26.sp),
        bodyMedium = base.bodyMedium.copy(fontFamily = SchriftText, fontSize = 15.sp, lineHeight = 21.sp),
        labelLarge = base.labelLarge.copy(fontFamily = SchriftText, fontWeight = FontWeight.Bold, fontSize = 17.sp),
        labelMedium = base.labelMedium.copy(fontFamily = SchriftText, fontWeight = FontWeight.Bold, fontSize = 13.sp, letterSpacing = 1.2.sp),
    )
}

/**
 * A non-null erzwungenDunkel overrides the global mode for this subtree only. For example,
 * Thema(erzwungenDunkel = true) renders dark even while ThemaModus.dunkel is false.
 */
@Composable
fun Thema(erzwungenDunkel: Boolean? = null, inhalt: @Composable () -> Unit) {
    // Collecting as state recomposes the whole theme whenever the global flag changes.
    val global by ThemaModus.dunkel.collectAsState()
    val dunkel = erzwungenDunkel ?: global
    // Warm means exactly "not dark": it gives the Warm scheme, serif headlines and 6 dp corners,
    // while dark gives 10 dp corners and text-family headlines.
    val warm = !dunkel
    CompositionLocalProvider(LocalWarm provides warm) {
        MaterialTheme(
            colorScheme = if (dunkel) Dunkel else Warm,
            typography = typografie(warm),
            shapes = Shapes(
                extraSmall = RoundedCornerShape(if (dunkel) 10.dp else 6.dp),
                small = RoundedCornerShape(if (dunkel) 10.dp else 6.dp),
                medium = RoundedCornerShape(if (dunkel) 10.dp else 6.dp),
                large = RoundedCornerShape(if (dunkel) 10.dp else 6.dp),
                extraLarge = RoundedCornerShape(if (dunkel) 10.dp else 6.dp),
            ),
        ) {
            // The surface fills the screen with the scheme's background and makes onBackground the
            // default content color for everything inside.
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
                inhalt()
            }
        }
    }
}
