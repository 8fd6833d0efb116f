/*
 * Supplies the app's palette as getters that choose a dark or light ARGB value from Prefs.dark
 * each time they are read. No colour is cached, so a theme change shows on the next read.
 */
package net.cydaria.sentinel

import androidx.compose.ui.graphics.Color

/**
 * Theme colours, light and dark (Prefs.dark). Read on every access so
 * Canvas drawing follows the toggle.
 */
object C {
    /**
     * Each value is a fully opaque 32-bit ARGB literal, passed to Color as a Long.
     */
    val bg        get() = Color(if (Prefs.dark) 0xFF06182B else 0xFFF3F7FB)
    val surface   get() = Color(if (Prefs.dark) 0xFF0D2540 else 0xFFFFFFFF)
    val surface2  get() = Color(if (Prefs.dark) 0xFF14324F else 0xFFE3ECF4)
    val line      get() = Color(if (Prefs.dark) 0xFF1F4266 else 0xFFC3D3E2)
    val text      get() = Color(if (Prefs.dark) 0xFFEAF4FB else 0xFF0B2239)
    val muted     get() = Color(if (Prefs.dark) 0xFF9DB7CC else 0xFF4A6278)
    val accent    get() = Color(if (Prefs.dark) 0xFF5CC8F5 else 0xFF0A6FB8)
    val onAccent  get() = Color(if (Prefs.dark) 0xFF06182B else 0xFFFFFFFF)
    val good      get() = Color(if (Prefs.dark) 0xFF3DD6B0 else 0xFF0B8068)
    val fair      get() = Color(if (Prefs.dark) 0xFFF2C94C else 0xFF946A00)
    val poor      get() = Color(if (Prefs.dark) 0xFFF2784B else 0xFFBF4318)
}
