/*
 * Chains a tie-breaker onto another device-row comparator, falling back to case-insensitive
 * display name order when the wrapped comparator reports equality.
 */
package com.dorverel.hermesandroid

import java.util.Locale
import kotlin.comparisons.compareValues

class ThenByDisplayNameComparator(private val comparator: Comparator<HermesDeviceRow>) : Comparator<HermesDeviceRow> {
            override fun compare(a: HermesDeviceRow, b: HermesDeviceRow): Int {
                val previous = comparator.compare(a, b)
                // Example: rows tied under the wrapped comparator with names "beta" and "Alpha"
                // compare as "alpha" < "beta", so Alpha sorts first.
                if (previous != 0) return previous
                return compareValues(a.displayName.lowercase(Locale.ROOT), b.displayName.lowercase(Locale.ROOT))
            }
        }
