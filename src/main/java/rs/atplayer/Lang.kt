package rs.atplayer

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** UI language: Serbian (sr-Latn) by default, switchable to English via toggle. */
object Lang {
    /**
     * Also matches regional tags such as "en-US"; an empty locale list gives false.
     */
    fun isEn(): Boolean = AppCompatDelegate.getApplicationLocales().toLanguageTags().startsWith("en")

    /** Default to Serbian (Latin) when no app locale has been set */
    fun ensureDefault() {
        if (AppCompatDelegate.getApplicationLocales().isEmpty)
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("sr-Latn"))
    }

    /**
     * Any locale other than English switches to English.
     */
    fun toggle() {
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(if (isEn()) "sr-Latn" else "en"))
    }
}
