/*
 * Keeps app settings in a private SharedPreferences file and mirrors each boolean in Compose
 * state, so screens that read a flag recompose when it changes. init must run first: it opens the
 * file and loads every flag. Each save method then sets the state and writes the key
 * asynchronously.
 */
package net.cydaria.sentinel

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Prefs {
  /**
   * Set only by init, so any read or save before init throws UninitializedPropertyAccessException.
   */
  private lateinit var sp: SharedPreferences

  var dark by mutableStateOf(true)
    private set
  var tech by mutableStateOf(false)
    private set
  var onboarded by mutableStateOf(false)
    private set
  var beep by mutableStateOf(false)
    private set
  var compass by mutableStateOf(true)
    private set

  fun init(ctx: Context) {
    sp = ctx.getSharedPreferences("sentinel2", Context.MODE_PRIVATE)
    dark = sp.getBoolean("dark", true)
    tech = sp.getBoolean("tech", false)
    onboarded = sp.getBoolean("onboarded", false)
    beep = sp.getBoolean("beep", false)
    compass = sp.getBoolean("compass", true)
    // satellite is declared further down, but its initializer runs when the object is created,
    // which is before init can be called.
    satellite = sp.getBoolean("satellite", false)
  }

  fun saveDark(v: Boolean) { dark = v; sp.edit().putBoolean("dark", v).apply() }
  fun saveTech(v: Boolean) { tech = v; sp.edit().putBoolean("tech", v).apply() }
  fun saveOnboarded(v: Boolean) { onboarded = v; sp.edit().putBoolean("onboarded", v).apply() }

  fun str(k: String, def: String = ""): String = sp.getString(k, def) ?: def
  fun saveStr(k: String, v: String) { sp.edit().putString(k, v).apply() }

  var satellite by mutableStateOf(false)
    private set
  fun saveSatellite(v: Boolean) { satellite = v; sp.edit().putBoolean("satellite", v).apply() }

  fun saveCompass(v: Boolean) { compass = v; sp.edit().putBoolean("compass", v).apply() }
  fun saveBeep(v: Boolean) { beep = v; sp.edit().putBoolean("beep", v).apply() }
}
