package net.cydaria.sentinel

// A recommendation: its display text plus a key identifying it.
data class Suggestion(val text: String, val key: String)
