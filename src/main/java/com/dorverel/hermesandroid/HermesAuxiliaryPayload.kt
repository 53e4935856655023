/*
 * Groups the auxiliary task list with the settings for each task key.
 */
package com.dorverel.hermesandroid

data class HermesAuxiliaryPayload(
    val tasks: List<HermesAuxiliaryTask>,
    val settings: Map<String, HermesAuxiliarySettings>
)
