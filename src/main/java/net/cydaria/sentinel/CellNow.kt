/*
 * Holds one cell reading: technology, signal in dBm, detail and optional key.
 */
package net.cydaria.sentinel

data class CellNow(val tech: String, val dbm: Int, val detail: String, val key: String? = null)
