/*
 * Orders device rows by their requestProcessed value, using natural ascending order.
 */
package com.dorverel.hermesandroid

import kotlin.comparisons.compareValues

class DeviceRequestProcessedComparator : Comparator<HermesDeviceRow> {
            override fun compare(a: HermesDeviceRow, b: HermesDeviceRow): Int = compareValues(a.requestProcessed, b.requestProcessed)
        }
