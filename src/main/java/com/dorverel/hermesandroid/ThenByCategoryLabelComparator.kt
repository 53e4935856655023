/*
 * Runs a previous comparator first and breaks its ties by category label.
 */
package com.dorverel.hermesandroid

class ThenByCategoryLabelComparator(
    private val previous: Comparator<HermesSkill>
) : Comparator<HermesSkill> {
    override fun compare(a: HermesSkill, b: HermesSkill): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Lowercasing makes the label comparison case-insensitive.
        return compareValues(a.categoryLabel.lowercase(), b.categoryLabel.lowercase())
    }
}
