/*
 * Snapshot of device discovery: a scanning flag, a timestamp and two row lists.
 */
package com.dorverel.hermesandroid

data class HermesDeviceDiscoveryState(
    val scanning: Boolean,
    val lastScannedAt: String,
    val devices: List<HermesDeviceRow>,
    val requests: List<HermesDeviceRow>,
)
