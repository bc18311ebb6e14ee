/*
 * Manages the app's night mode and optional accent colour, and turns the accent seed into Material
 * colour palettes. initialize records the first-run chooser flag and applies the stored night
 * mode. An activity can wrap its context in AppTheme when a seed exists, and applyToActivity
 * recolours it. On Android 11+ the colour resources are overridden with a cached tonal-spot
 * palette built from the seed. When that fails, or on older releases, a preset theme overlay is
 * applied instead, and normalize snaps seeds to the nearest preset on those releases.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.util.LruCache
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.obvoto.shared.controls.appearancePresetHexes
import com.google.android.material.color.ColorResourcesOverride
import com.google.android.material.color.MaterialColorUtilitiesHelper
import com.google.android.material.color.utilities.DynamicScheme
import com.google.android.material.color.utilities.Hct
import com.google.android.material.color.utilities.MaterialDynamicColors
import com.google.android.material.color.utilities.SchemeTonalSpot

object AppAppearance {
    /**
     * Each hex string is parsed and forced opaque, so "3F51B5" becomes 0xFF3F51B5.
     */
    val presets = appearancePresetHexes.map { it.toInt(16) or 0xFF000000.toInt() }.toIntArray()
    /**
     * Holds up to four palettes keyed "seed:dark", so the light and dark palettes of two seeds can
     * stay cached together.
     */
    private val palettes = LruCache<String, Map<Int, Int>>(4)
    private const val SEED = "ThemeAccentSeed"
    /**
     * Preference key recording whether the first-run appearance chooser has been dealt with.
     */
    private const val SEEN = "ThemeChooserSeen"
    private const val THEME = "Theme"
    // Theme overlays matching each preset, by index.
    private val legacyStyles = intArrayOf(
        R.style.ThemePalette0, R.style.ThemePalette1, R.style.ThemePalette2, R.style.ThemePalette3,
        R.style.ThemePalette4, R.style.ThemePalette5, R.style.ThemePalette6, R.style.ThemePalette7,
        R.style.ThemePalette8, R.style.ThemePalette9, R.style.ThemePalette10, R.style.ThemePalette11
    )
    /**
     * Every preference here lives in the private "Settings" file.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    fun initialize(c: Context) {
        val p = prefs(c)
        // Written only once. Any existing preference, or any database file that is not a journal,
        // counts as earlier use and marks the chooser as seen, so it is pending only when neither
        // exists.
        if (!p.contains(SEEN)) p.edit().putBoolean(SEEN, p.all.isNotEmpty() || c.databaseList().any { !it.endsWith("-journal") }).apply()
        AppCompatDelegate.setDefaultNightMode(SettingsSharedPrefs.getTheme(c))
    }

    /**
     * A missing key reads as true, so nothing is pending before initialize has written the flag.
     */
    fun pending(c: Context) = !prefs(c).getBoolean(SEEN, true)

    /**
     * The chooser is offered only on MainActivity, and not when the activity was launched for the
     * move or source pickers.
     */
    fun offerSetup(a: Activity) =
        a is MainActivity && pending(a) &&
            !a.intent.getBooleanExtra("app.iso.gk.MOVE_PICKER", false) &&
            !a.intent.getBooleanExtra("app.iso.gk.SOURCE_PICKER", false)

    /**
     * A null seed means no custom accent; wrap and applyToActivity then leave the context and
     * theme as they are.
     */
    fun seed(c: Context) = ProfilePersistence.seed(c)

    fun signature(c: Context): String {
        val profile = GalleryProfiles.active(c)
        // Joins the night mode, the seed, and the active profile's id, avatar and sorted album
        // list. Sorting makes the result independent of album order, and a change in any of these
        // parts gives a different string.
        return "${SettingsSharedPrefs.getTheme(c)}:${seed(c)}:${profile.id}${profile.avatar}${profile.albums.sorted().joinToString()}"
    }

    /**
     * For MODE_NIGHT_FOLLOW_SYSTEM and any other mode, the context's current uiMode night bits
     * decide.
     */
    fun dark(c: Context, mode: Int = SettingsSharedPrefs.getTheme(c)) = when (mode) {
        AppCompatDelegate.MODE_NIGHT_YES -> true
        AppCompatDelegate.MODE_NIGHT_NO -> false
        else -> (c.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun save(c: Context, mode: Int, seed: Int?) {
        // Any other mode, such as MODE_NIGHT_AUTO_BATTERY, fails with IllegalArgumentException.
        require(mode in listOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES))
        // The seed is normalized before it is stored; null is passed through unchanged.
        GalleryProfiles.saveAppearance(c, mode, seed?.let(::normalize))
    }

    /**
     * Returns whichever of white or black contrasts more with the seed, and ties go to white; a
     * pure yellow seed gets black.
     */
    fun onPrimary(seed: Int) =
        if (ColorUtils.calculateContrast(Color.WHITE, seed) >= ColorUtils.calculateContrast(Color.BLACK, seed)) Color.WHITE else Color.BLACK

    // Before Android 11 the seed snaps to the nearest preset by RGB distance.
    fun normalize(seed: Int): Int {
        // Alpha is forced to opaque first, so 0x003F51B5 and 0xFF3F51B5 are treated alike.
        val exact = seed or 0xFF000000.toInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return exact
        // Uses the squared RGB distance; red (255,0,0) against (250,10,0) scores 25+100+0 = 125,
        // and the preset with the lowest score wins.
        return presets.minBy { listOf(Color.red(it), Color.green(it), Color.blue(it)).zip(listOf(Color.red(exact), Color.green(exact), Color.blue(exact))).sumOf { (a, b) -> (a - b) * (a - b) } }
    }

    fun defaultPrimary(c: Context, dark: Boolean): Int {
        // Works on a copy of the configuration so the application's own configuration is not
        // changed.
        val cfg = Configuration(c.applicationContext.resources.configuration)
        val isDark = if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        // Clears the night bits, then sets YES or NO, so the colour is read from the light or dark
        // resources whatever the system mode is.
        cfg.uiMode = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or isDark
        return c.applicationContext.createConfigurationContext(cfg).getColor(R.color.md_theme_primary)
    }

    /**
     * Surface colour of the same tonal-spot scheme that buildPalette uses, at standard contrast
     * (level 0.0).
     */
    fun previewSurface(seed: Int, dark: Boolean) = SchemeTonalSpot(Hct.fromInt(seed), dark, 0.0).surface

    /**
     * Synchronized so the lookup and the insert happen as one step, and two callers cannot build
     * the same key twice.
     */
    @Synchronized fun palette(seed: Int, dark: Boolean) = "$seed:$dark".let { palettes[it] ?: buildPalette(seed, dark).also { v -> palettes.put(it, v) } }

    private fun buildPalette(seed: Int, dark: Boolean): Map<Int, Int> {
        val scheme = SchemeTonalSpot(Hct.fromInt(seed), dark, 0.0)
        return buildMap {
            // The library's own resource mapping goes in first; the app's md_theme entries below
            // then replace any ids the two share.
            putAll(MaterialColorUtilitiesHelper.createColorResourcesIdsToColorValues(scheme))
            putAll(mapOf(
                R.color.md_theme_primary to scheme.primary, R.color.md_theme_onPrimary to scheme.onPrimary,
                R.color.md_theme_primaryContainer to scheme.primaryContainer, R.color.md_theme_onPrimaryContainer to scheme.onPrimaryContainer,
                R.color.md_theme_secondary to scheme.secondary, R.color.md_theme_onSecondary to scheme.onSecondary,
                R.color.md_theme_secondaryContainer to scheme.secondaryContainer, R.color.md_theme_onSecondaryContainer to scheme.onSecondaryContainer,
                R.color.md_theme_tertiary to scheme.tertiary, R.color.md_theme_onTertiary to scheme.onTertiary,
                R.color.md_theme_tertiaryContainer to scheme.tertiaryContainer, R.color.md_theme_onTertiaryContainer to scheme.onTertiaryContainer,
                R.color.md_theme_error to scheme.error, R.color.md_theme_onError to scheme.onError,
                R.color.md_theme_errorContainer to scheme.errorContainer, R.color.md_theme_onErrorContainer to scheme.onErrorContainer,
                R.color.md_theme_background to scheme.background, R.color.md_theme_onBackground to scheme.onBackground,
                R.color.md_theme_surface to scheme.surface, R.color.md_theme_onSurface to scheme.onSurface,
                R.color.md_theme_surfaceVariant to scheme.surfaceVariant, R.color.md_theme_onSurfaceVariant to scheme.onSurfaceVariant,
                R.color.md_theme_outline to scheme.outline, R.color.md_theme_outlineVariant to scheme.outlineVariant,
                R.color.md_theme_scrim to scheme.scrim, R.color.md_theme_inverseSurface to scheme.inverseSurface,
                R.color.md_theme_inverseOnSurface to scheme.inverseOnSurface, R.color.md_theme_inversePrimary to scheme.inversePrimary,
                R.color.md_theme_primaryFixed to scheme.primaryFixed, R.color.md_theme_onPrimaryFixed to scheme.onPrimaryFixed,
                R.color.md_theme_primaryFixedDim to scheme.primaryFixedDim, R.color.md_theme_onPrimaryFixedVariant to scheme.onPrimaryFixedVariant,
                R.color.md_theme_secondaryFixed to scheme.secondaryFixed, R.color.md_theme_onSecondaryFixed to scheme.onSecondaryFixed,
                R.color.md_theme_secondaryFixedDim to scheme.secondaryFixedDim, R.color.md_theme_onSecondaryFixedVariant to scheme.onSecondaryFixedVariant,
                R.color.md_theme_tertiaryFixed to scheme.tertiaryFixed, R.color.md_theme_onTertiaryFixed to scheme.onTertiaryFixed,
                R.color.md_theme_tertiaryFixedDim to scheme.tertiaryFixedDim, R.color.md_theme_onTertiaryFixedVariant to scheme.onTertiaryFixedVariant,
                R.color.md_theme_surfaceDim to scheme.surfaceDim, R.color.md_theme_surfaceBright to scheme.surfaceBright,
                R.color.md_theme_surfaceContainerLowest to scheme.surfaceContainerLowest, R.color.md_theme_surfaceContainerLow to scheme.surfaceContainerLow,
                R.color.md_theme_surfaceContainer to scheme.surfaceContainer, R.color.md_theme_surfaceContainerHigh to scheme.surfaceContainerHigh,
                R.color.md_theme_surfaceContainerHighest to scheme.surfaceContainerHighest
            ))
            // The primary roles are then set to the exact seed and its contrasting text colour,
            // replacing the scheme's tonal primary, so the chosen colour appears unchanged.
            put(R.color.md_theme_primary, seed); put(R.color.md_theme_onPrimary, onPrimary(seed))
            put(R.color.material_personalized_color_primary, seed); put(R.color.material_personalized_color_on_primary, onPrimary(seed))
        }
    }

    fun wrap(base: Context): Context {
        // Without a seed, the base context is returned unwrapped.
        if (seed(base) == null) return base
        // The empty override configuration makes the wrapper build its own Resources from the base
        // configuration instead of sharing the base context's.
        return ContextThemeWrapper(base, R.style.AppTheme).apply { applyOverrideConfiguration(Configuration()) }
    }

    fun applyToActivity(a: Activity) {
        // With no seed, the theme keeps its default colours.
        val seed = seed(a) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && runCatching {
            // A true result means the palette was applied and nothing more is needed. An exception
            // is reported under "appearance.palette" and treated as a failure, so the overlay
            // fallback runs.
            ColorResourcesOverride.getInstance()?.applyIfPossible(a, palette(seed, dark(a))) == true
        }.getOrElse { AppDiagnostics.report("appearance.palette", it); false }) return
        // Fall back to the closest preset theme overlay.
        a.theme.applyStyle(legacyStyles[presets.indexOf(normalize(seed)).coerceAtLeast(0)], true)
    }
}

// The bundled colour utilities resolve each colour role of a scheme through MaterialDynamicColors.
private val roles = MaterialDynamicColors()
/**
 * Each extension resolves one colour role of the scheme to ARGB through the shared
 * MaterialDynamicColors, so buildPalette can read roles as properties; every read computes the
 * colour again.
 */
private val DynamicScheme.background get() = roles.background().getArgb(this); private val DynamicScheme.error get() = roles.error().getArgb(this); private val DynamicScheme.errorContainer get() = roles.errorContainer().getArgb(this)
private val DynamicScheme.inverseOnSurface get() = roles.inverseOnSurface().getArgb(this); private val DynamicScheme.inversePrimary get() = roles.inversePrimary().getArgb(this); private val DynamicScheme.inverseSurface get() = roles.inverseSurface().getArgb(this)
private val DynamicScheme.onBackground get() = roles.onBackground().getArgb(this); private val DynamicScheme.onError get() = roles.onError().getArgb(this); private val DynamicScheme.onErrorContainer get() = roles.onErrorContainer().getArgb(this)
private val DynamicScheme.onPrimary get() = roles.onPrimary().getArgb(this); private val DynamicScheme.onPrimaryContainer get() = roles.onPrimaryContainer().getArgb(this); private val DynamicScheme.onPrimaryFixed get() = roles.onPrimaryFixed().getArgb(this)
private val DynamicScheme.onPrimaryFixedVariant get() = roles.onPrimaryFixedVariant().getArgb(this); private val DynamicScheme.onSecondary get() = roles.onSecondary().getArgb(this); private val DynamicScheme.onSecondaryContainer get() = roles.onSecondaryContainer().getArgb(this)
private val DynamicScheme.onSecondaryFixed get() = roles.onSecondaryFixed().getArgb(this); private val DynamicScheme.onSecondaryFixedVariant get() = roles.onSecondaryFixedVariant().getArgb(this); private val DynamicScheme.onSurface get() = roles.onSurface().getArgb(this)
private val DynamicScheme.onSurfaceVariant get() = roles.onSurfaceVariant().getArgb(this); private val DynamicScheme.onTertiary get() = roles.onTertiary().getArgb(this); private val DynamicScheme.onTertiaryContainer get() = roles.onTertiaryContainer().getArgb(this)
private val DynamicScheme.onTertiaryFixed get() = roles.onTertiaryFixed().getArgb(this); private val DynamicScheme.onTertiaryFixedVariant get() = roles.onTertiaryFixedVariant().getArgb(this); private val DynamicScheme.outline get() = roles.outline().getArgb(this)
private val DynamicScheme.outlineVariant get() = roles.outlineVariant().getArgb(this); private val DynamicScheme.primary get() = roles.primary().getArgb(this); private val DynamicScheme.primaryContainer get() = roles.primaryContainer().getArgb(this)
private val DynamicScheme.primaryFixed get() = roles.primaryFixed().getArgb(this); private val DynamicScheme.primaryFixedDim get() = roles.primaryFixedDim().getArgb(this); private val DynamicScheme.scrim get() = roles.scrim().getArgb(this)
private val DynamicScheme.secondary get() = roles.secondary().getArgb(this); private val DynamicScheme.secondaryContainer get() = roles.secondaryContainer().getArgb(this); private val DynamicScheme.secondaryFixed get() = roles.secondaryFixed().getArgb(this)
private val DynamicScheme.secondaryFixedDim get() = roles.secondaryFixedDim().getArgb(this); private val DynamicScheme.surface get() = roles.surface().getArgb(this); private val DynamicScheme.surfaceBright get() = roles.surfaceBright().getArgb(this)
private val DynamicScheme.surfaceContainer get() = roles.surfaceContainer().getArgb(this); private val DynamicScheme.surfaceContainerHigh get() = roles.surfaceContainerHigh().getArgb(this); private val DynamicScheme.surfaceContainerHighest get() = roles.surfaceContainerHighest().getArgb(this)
private val DynamicScheme.surfaceContainerLow get() = roles.surfaceContainerLow().getArgb(this); private val DynamicScheme.surfaceContainerLowest get() = roles.surfaceContainerLowest().getArgb(this); private val DynamicScheme.surfaceDim get() = roles.surfaceDim().getArgb(this)
private val DynamicScheme.surfaceVariant get() = roles.surfaceVariant().getArgb(this); private val DynamicScheme.tertiary get() = roles.tertiary().getArgb(this); private val DynamicScheme.tertiaryContainer get() = roles.tertiaryContainer().getArgb(this)
private val DynamicScheme.tertiaryFixed get() = roles.tertiaryFixed().getArgb(this); private val DynamicScheme.tertiaryFixedDim get() = roles.tertiaryFixedDim().getArgb(this)
