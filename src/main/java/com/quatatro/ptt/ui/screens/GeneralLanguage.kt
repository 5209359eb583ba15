package com.quatatro.ptt.ui.screens

import java.util.Locale

/**
 * The language the screens size their labels for; English labels run longer than Chinese ones.
 */
object GeneralLanguage {
    val isEnglish: Boolean get() = Locale.getDefault().language == Locale.ENGLISH.language
}
