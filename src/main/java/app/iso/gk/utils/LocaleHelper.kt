/*
 * Applies and remembers the app's chosen language and country. onAttach reads the saved pair,
 * falling back to the system default locale, and hands it to setLocale, which saves it again and
 * returns a context configured with that locale and its layout direction. Callers must use the
 * returned context, since the one passed in is left unchanged.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"
    private const val SELECTED_COUNTRY = "Locale.Helper.Selected.Country"

    fun onAttach(context: Context): Context {
        val lang = getPersistedData(context, Locale.getDefault().language)
        val country = getPersistedCountry(context, Locale.getDefault().country)
        return setLocale(context, lang, country)
    }

    fun setLocale(context: Context, language: String, country: String): Context {
        persist(context, language, country)
        return updateResources(context, language, country)
    }

    private fun getPersistedData(context: Context, defaultLanguage: String): String {
        val preferences = getPreferences(context)
        // The elvis keeps the platform-typed result non-null even if a null was stored.
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage) ?: defaultLanguage
    }

    private fun getPersistedCountry(context: Context, defaultCountry: String): String {
        val preferences = getPreferences(context)
        return preferences.getString(SELECTED_COUNTRY, defaultCountry) ?: defaultCountry
    }

    private fun persist(context: Context, language: String, country: String) {
        val preferences = getPreferences(context)
        val editor = preferences.edit()
        editor.putString(SELECTED_LANGUAGE, language)
        editor.putString(SELECTED_COUNTRY, country)
        editor.apply()
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
    }

    @Suppress("DEPRECATION")
    private fun updateResources(context: Context, language: String, country: String): Context {
        val locale = Locale(language, country)
        // Also changes the process default locale, so Locale.getDefault() elsewhere, such as in
        // duration formatting, follows the choice.
        Locale.setDefault(locale)

        val configuration = Configuration()
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)

        // The configuration holds only the locale, so the new context keeps every other setting of
        // context.
        return context.createConfigurationContext(configuration)
    }
}
