/*
 * Ranks signal quality into four levels, each with a display word.
 */
package net.cydaria.sentinel

enum class Q(val word: String) {
  STRONG("Strong"),
  OKAY("Okay"),
  WEAK("Weak"),
  NONE("No signal")
}
