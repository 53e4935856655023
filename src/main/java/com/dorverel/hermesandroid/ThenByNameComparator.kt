/*
 * Runs a previous comparator first and breaks its ties by skill name.
 */
package com.dorverel.hermesandroid

class ThenByNameComparator(
    private val previous: Comparator<HermesSkill>
) : Comparator<HermesSkill> {
    override fun compare(a: HermesSkill, b: HermesSkill): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Lowercased names sort case-insensitively, so "alpha" comes before "Beta".
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
