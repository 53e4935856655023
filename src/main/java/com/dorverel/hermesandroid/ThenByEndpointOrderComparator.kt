/*
 * Chains a tie-break onto another comparator: when that comparator returns 0, rows are ordered by
 * MainActivity.endpointOrder of their endpointKind.
 */
package com.dorverel.hermesandroid

import java.util.Comparator
import kotlin.comparisons.compareValues

class ThenByEndpointOrderComparator<T>(
    private val comparator: Comparator<in T>,
    private val activity: MainActivity
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var previousCompare: Int = comparator.compare(a, b)
        if (previousCompare == 0) {
            // The cast means T must be HermesDeviceRow whenever the first comparator ties. For
            // example, endpoint orders 1 and 3 give a negative result, so the first row sorts
            // earlier.
            val first = a as HermesDeviceRow
            val second = b as HermesDeviceRow
            previousCompare = compareValues(
                activity.endpointOrder(first.endpointKind),
                activity.endpointOrder(second.endpointKind)
            )
        }
        return previousCompare
    }
}
