/*
 * The arguments are swapped so the greater pinned value sorts first.
 */
package com.dorverel.hermesandroid

class PinnedFirstComparator : Comparator<HermesSkill> {
    override fun compare(a: HermesSkill, b: HermesSkill): Int = compareValues(b.pinned, a.pinned)
}
