/*
 * Shows a bottom sheet where the user picks a day/night mode and an optional accent seed color. It
 * either applies the choice, possibly to a named gallery profile, or, in draft mode, returns it as
 * a fragment result. Compose state fields hold the pending mode, seed, hex text and error, and
 * onCreate fills them from saved state, the profile, draft arguments or stored settings. Each form
 * edit changes those fields and calls updatePreview to recompute the preview colors. The apply
 * button checks the hex text, then applyAppearance posts the draft result or saves, dismisses
 * sheets and recreates the activity when needed.
 */
package app.iso.gk.ui.offcanvas

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.SettingsSharedPrefs
import app.obvoto.shared.controls.AppearanceActions
import app.obvoto.shared.controls.AppearanceForm
import app.obvoto.shared.controls.AppearanceIntro
import app.obvoto.shared.controls.isAppearanceHex
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ThemeChooserSheet : BottomSheetDialogFragment() {
    /**
     * An AppCompatDelegate night-mode constant, held in Compose state so the form recomposes
     * whenever it changes.
     */
    private var mode by mutableStateOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    /**
     * Null means the default color; otherwise an ARGB int picked from the wheel, a preset or the
     * hex field.
     */
    private var seed by mutableStateOf<Int?>(null)
    private var previewColors by mutableStateOf<PreviewColors?>(null)
    private var hexDraft by mutableStateOf("")
    private var hexError by mutableStateOf<String?>(null)
    /**
     * Counter rather than flag: each increment restarts the LaunchedEffect keyed on it, so
     * repeated failed applies refocus the hex field each time; 0 means no request.
     */
    private var hexFocusRequest by mutableIntStateOf(0)
    /**
     * Stops a second apply; it is reset only on paths that leave the sheet open (read-only
     * refusal, save failure).
     */
    private var applying = false
    /**
     * A first-run sheet has no header, shows the intro and a defaults action, and cannot be
     * cancelled.
     */
    private val initial: Boolean get() = arguments?.getBoolean("initial") == true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val first = initial
        isCancelable = !first
        val profileId = arguments?.getString("profile")
        // Yields null when no id was passed or no profile matches, so the values fall through to
        // the draft arguments or stored settings.
        val profile = profileId?.let { id -> GalleryProfiles.list(requireContext()).firstOrNull { it.id == id } }
        // Priority is restored state, then the profile, then the draftMode argument, then the
        // stored theme.
        mode = when {
            savedInstanceState != null -> savedInstanceState.getInt("mode")
            profile != null -> profile.mode
            else -> arguments?.takeIf { it.containsKey("draftMode") }
                ?.getInt("draftMode") ?: SettingsSharedPrefs.getTheme(requireContext())
        }
        // Same priority as mode. In draft mode a false draftCustom means the default color (null)
        // whatever draftColor holds; without that key the app's stored seed is used.
        seed = when {
            savedInstanceState != null ->
                if (savedInstanceState.getBoolean("custom")) savedInstanceState.getInt("seed") else null
            profile != null -> profile.color
            else -> {
                if (arguments?.containsKey("draftCustom") != true) AppAppearance.seed(requireContext())
                else if (requireArguments().getBoolean("draftCustom")) requireArguments().getInt("draftColor") else null
            }
        }
        // Runs after seed is set so a fresh sheet shows the chosen color's hex, while a restored
        // sheet keeps the user's unfinished text.
        hexDraft = savedInstanceState?.getString("hexDraft") ?: currentColorHex()
        hexError = savedInstanceState?.getString("hexError")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A Bundle cannot hold a null Int, so seed is split into a custom flag plus an int, with 0
        // as filler when there is no custom color.
        outState.putInt("mode", mode); outState.putBoolean("custom", seed != null)
        outState.putInt("seed", seed ?: 0); outState.putString("hexDraft", hexDraft)
        outState.putString("hexError", hexError)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        requireContext().let { context ->
            val ui = GroupedMenuUi(context)
            // The header's close action dismisses the sheet; the else branch only makes the if a
            // complete expression.
            if (!initial) ui.header(
                if (arguments?.containsKey("draftResult") == true) "Step 2 of 3 · Theme & color" else "Theme & color"
            ) { dismiss() } else Unit
            val appearanceModes = mapOf(
                "System" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                "Light" to AppCompatDelegate.MODE_NIGHT_NO,
                "Dark" to AppCompatDelegate.MODE_NIGHT_YES,
            )
            ui.column.addView(ComposeView(context).apply {
                tag = "theme.appearance.form"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    SharedAndroidTheme(this) {
                        val hexFocus = remember { FocusRequester() }
                        LaunchedEffect(hexFocusRequest) { if (hexFocusRequest > 0) hexFocus.requestFocus() }
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            if (initial) AppearanceIntro(sheetStyle = true)
                            // The form composes only once previewColors is set, which
                            // updatePreview does before the view is returned.
                            previewColors?.let { colors ->
                                AppearanceForm(
                                    mode = appearanceModes.entries.firstOrNull { it.value == mode }?.key,
                                    previewColor = Color(colors.accent),
                                    previewForeground = Color(colors.foreground),
                                    hex = hexDraft,
                                    selectedHex = seed?.let(::formatColorHex),
                                    onMode = { mode = appearanceModes.getValue(it); updatePreview() },
                                    onWheel = { seed = AppAppearance.normalize(it.toArgb()); updatePreview() },
                                    onHex = ::editHex,
                                    onPreset = { seed = it.color.toArgb(); updatePreview() },
                                    onReset = { seed = null; updatePreview() },
                                    description = if (seed == null) "Default blue · follows your chosen appearance"
                                        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                                            "This Android version uses the nearest of 12 color palettes."
                                        else "Your color will be used throughout obvoTo.",
                                    hexModifier = Modifier.focusRequester(hexFocus),
                                    hexError = hexError,
                                    previewSurface = Color(colors.surface),
                                    wheelColor = Color(seed ?: AppAppearance.presets[0]),
                                    sheetStyle = true,
                                )
                            }
                        }
                    }
                }
            }, LinearLayout.LayoutParams(-1, -2))
            // Draft mode takes precedence over first run when choosing the label.
            val actionLabel = if (arguments?.containsKey("draftResult") == true) "Next: avatar"
            else if (initial) "Continue" else "Apply theme"
            val actions = ComposeView(context).apply {
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent { SharedAndroidTheme(this) {
                    AppearanceActions(
                        applyLabel = actionLabel,
                        onApply = ::validateAndApply,
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                        onDefaults = if (initial) ::applyDefaults else null,
                        sheetStyle = true,
                    )
                } }
            }
            // Passing false keeps a restored hexDraft and hexError instead of overwriting them
            // with the seed's hex.
            updatePreview(updateHex = false)
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Height is the lesser of ui.dp(900) and 90% of the display height in pixels; for
                // a 2400-pixel display the second term is 2160.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    minOf(ui.dp(900), (resources.displayMetrics.heightPixels * 0.9f).toInt()),
                )
                // Zero height with weight 1 gives the scroll area the leftover space, keeping the
                // actions pinned below it.
                addView(ui.scroll, LinearLayout.LayoutParams(-1, 0, 1f))
                addView(actions, LinearLayout.LayoutParams(-1, -2))
            }
        }

    /**
     * Opens the sheet fully expanded instead of at its peek height.
     */
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * dark is the effective night state for the chosen mode, which may differ from the state the
     * UI currently shows.
     */
    private fun updatePreview(updateHex: Boolean = true) {
        val dark = AppAppearance.dark(requireContext(), mode)
        // With a seed, the surface comes from AppAppearance; otherwise md_theme_surface is
        // resolved under a configuration copy forced to the chosen night state, so the default
        // preview matches the selected mode.
        val surface = seed?.let { AppAppearance.previewSurface(it, dark) } ?: run {
            resources.configuration.let {
                val configuration = Configuration(it)
                // Clears the night bits before setting yes or no, leaving the other uiMode bits
                // untouched.
                configuration.uiMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                    if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
                requireContext().applicationContext.createConfigurationContext(configuration)
            }.getColor(R.color.md_theme_surface)
        }
        // The foreground is the on-primary color for this accent, so the preview text stays
        // readable on it.
        val accent = seed ?: AppAppearance.defaultPrimary(requireContext(), dark)
        previewColors = PreviewColors(surface, accent, AppAppearance.onPrimary(accent))
        if (updateHex) {
            hexDraft = currentColorHex(); hexError = null
        }
    }

    /**
     * Drops the alpha byte and pads to six uppercase digits, e.g. 0xFF365E9D becomes "365E9D".
     */
    private fun formatColorHex(color: Int): String =
        "%06X".format(color and 0xFFFFFF)

    /**
     * With no seed this shows the first preset's hex, so after a reset the field holds that preset
     * while seed stays null.
     */
    private fun currentColorHex(): String =
        "#${formatColorHex(seed ?: AppAppearance.presets[0])}"

    /**
     * Raw text is always kept; invalid text leaves seed and any error unchanged, and valid text
     * updates the preview without rewriting the field mid-typing.
     */
    private fun editHex(value: String) {
        hexDraft = value
        val hex = value.trim().removePrefix("#")
        if (!isAppearanceHex(hex)) return
        // The six digits parse to an opaque color, which is then normalized the same way as wheel
        // picks.
        seed = AppAppearance.normalize(android.graphics.Color.parseColor("#$hex"))
        hexError = null
        updatePreview(updateHex = false)
    }

    private fun validateAndApply() {
        // The stale hex text is checked even when a wheel or preset pick set seed, so invalid text
        // blocks every apply until corrected.
        if (!isAppearanceHex(hexDraft.trim().removePrefix("#"))) {
            hexError = "Enter a six-digit color, such as #365E9D"
            hexFocusRequest += 1
            return
        }
        applyAppearance()
    }

    /**
     * Resets to follow the system with the default color and applies at once, skipping the hex
     * check.
     */
    private fun applyDefaults() {
        mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        seed = null
        applyAppearance()
    }

    private fun applyAppearance() {
        if (applying) return
        applying = true
        // Draft path: nothing is saved; the choice goes to the caller under the given request key,
        // and applying stays true since the sheet is closing.
        arguments?.getString("draftResult")?.let { requestKey ->
            parentFragmentManager.setFragmentResult(
                requestKey,
                Bundle().apply {
                    putInt("mode", mode); putBoolean("custom", seed != null); putInt("color", seed ?: 0)
                },
            )
            dismiss()
            return
        }
        val activity = requireActivity()
        // Refused writes reset the guard so the user can try again.
        if (!BackupReadOnly.allow(activity)) { applying = false; return }
        val profileId = arguments?.getString("profile")
        // Read before saving so it can be compared with the new mode below.
        val oldMode = SettingsSharedPrefs.getTheme(activity)
        try {
            // For a profile that is not active, only that profile's appearance is stored and the
            // current activity is left as it is.
            if (profileId != null && GalleryProfiles.active(activity).id != profileId) {
                GalleryProfiles.appearance(activity, profileId, mode, seed)
                dismiss()
                return
            }
            AppAppearance.save(activity, mode, seed)
        } catch (error: Exception) {
            // Resetting the guard lets the user retry after the failure is reported.
            applying = false
            AppDiagnostics.report("profile.appearance.save.failed", error)
            Toast.makeText(activity, R.string.profile_switch_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // Close the settings sheets and this sheet before the theme change takes effect
        parentFragmentManager.fragments.filterIsInstance<DialogFragment>().filter { it is SettingsOffCanvas || it === this }
            .forEach { it.dismiss() }
        // A changed effective day/night state makes AppCompat recreate the activities. If it stays
        // the same, nothing would recreate and the color would not apply, so recreate explicitly.
        // Like AppCompat, the system mode is read from the application, as the activity's
        // configuration carries the mode in force.
        val sameNight = AppAppearance.dark(activity, oldMode) == AppAppearance.dark(activity.applicationContext, mode)
        // Setting the same mode again is skipped, as it would change nothing.
        if (oldMode != mode) AppCompatDelegate.setDefaultNightMode(mode)
        // E.g. on a light device, going from Light to System keeps the night state, so without
        // this recreate the new color would not show.
        if (sameNight) activity.recreate()
    }

    companion object {
        const val TAG = "theme_chooser"
        /**
         * Skips when state is already saved, since showNow commits at once and would throw, and
         * when a sheet with this tag is already shown.
         */
        fun show(manager: FragmentManager, initial: Boolean = false, profileId: String? = null) {
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            ThemeChooserSheet().apply {
                arguments = Bundle().apply { putBoolean("initial", initial); putString("profile", profileId) }
            }.showNow(manager, TAG)
        }

        /**
         * A nullable color is passed as a flag plus an int, which onCreate decodes back into seed.
         */
        fun draft(manager: FragmentManager, result: String, mode: Int, color: Int?) {
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            ThemeChooserSheet().apply {
                arguments = Bundle().apply {
                    putString("draftResult", result)
                    putInt("draftMode", mode)
                    putBoolean("draftCustom", color != null)
                    putInt("draftColor", color ?: 0)
                }
            }.showNow(manager, TAG)
        }
    }

    /**
     * ARGB ints the form uses for the preview swatch, its text and its background.
     */
    private data class PreviewColors(val surface: Int, val accent: Int, val foreground: Int)
}
