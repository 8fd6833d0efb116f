/*
 * Sorts Net values strongest first by comparing r's level against l's.
 */
package net.cydaria.sentinel

class LevelDescendingComparator : java.util.Comparator<Net> {
    override fun compare(l: Net, r: Net) = r.level.compareTo(l.level)
}
