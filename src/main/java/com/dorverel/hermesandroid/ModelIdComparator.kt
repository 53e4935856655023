/*
 * Orders model id strings case-insensitively by comparing their lowercase forms in the root
 * locale.
 */
package com.dorverel.hermesandroid

import java.util.Locale
import kotlin.comparisons.compareValues

class ModelIdComparator : Comparator<String> {
                override fun compare(a: String, b: String): Int {
                    // Root locale keeps lowercasing independent of device language; "GPT" and
                    // "gpt" compare as equal.
                    return compareValues(a.lowercase(Locale.ROOT), b.lowercase(Locale.ROOT))
                }
            }
