/*
 * Shows a single-choice list of ten languages and preselects the one whose code matches the
 * current configuration locale. Picking an entry applies its code and country through
 * LocaleHelper, then restarts MainActivity in a fresh task. The companion's list is shared by the
 * dialog and currentLanguageName, and both map the active locale back to an entry through
 * selectedIndex.
 */
package app.iso.gk.ui.dialog

import android.app.ActivityOptions
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.offcanvas.SharedChoiceDialog
import app.iso.gk.utils.LocaleHelper

class LanguageDialog : DialogFragment() {

    private data class Language(
        val code: String,
        val country: String,
        val name: Int
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return SharedChoiceDialog.create(
            context = context,
            title = getString(R.string.select_language),
            labels = languages.map { getString(it.name) },
            selected = selectedIndex(context)
        ) { position ->
            val language = languages[position]
            // The locale is applied before the restart, so the new task is created after the
            // change.
            LocaleHelper.setLocale(context, language.code, language.country)
            // CLEAR_TASK only takes effect together with NEW_TASK and removes every activity
            // already in the task. The zero animation resources make the restart show no
            // transition.
            startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
                ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle()
            )
        }
    }

    companion object {
        private val languages = listOf(
            Language("en", "US", R.string.english),
            Language("es", "ES", R.string.spanish),
            Language("fr", "FR", R.string.french),
            Language("de", "DE", R.string.german),
            Language("it", "IT", R.string.italian),
            Language("pt", "PT", R.string.portuguese),
            Language("ru", "RU", R.string.russian),
            Language("bg", "BG", R.string.bulgarian),
            Language("zh", "CN", R.string.chinese),
            Language("ro", "RO", R.string.romanian)
        )

        /**
         * This lookup can't go out of bounds, because selectedIndex is clamped to at least 0.
         */
        internal fun currentLanguageName(context: Context): String {
            return context.getString(languages[selectedIndex(context)].name)
        }

        /**
         * Only the language code is compared, and the country is ignored, so a locale of "pt" with
         * "BR" still matches the "pt"/"PT" entry.
         */
        private fun selectedIndex(context: Context): Int {
            val currentCode = context.resources.configuration
                .locales[0]?.language

            // A locale with no entry, such as "ja", or a null one makes indexOfFirst return -1,
            // which is coerced to 0 (the English entry).
            return languages
                .indexOfFirst { it.code == currentCode }
                .coerceAtLeast(0)
        }
    }

}
