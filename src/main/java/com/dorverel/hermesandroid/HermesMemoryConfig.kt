package com.dorverel.hermesandroid

/**
 * Memory configuration.
 */
data class HermesMemoryConfig(
    /** Whether memory is enabled */
    val memoryEnabled: Boolean = true,
    /** Whether the user profile is enabled */
    val userProfileEnabled: Boolean = true,
    /** Character limit for memory */
    val memoryCharLimit: Int = 4000,
    /** Character limit for the user profile */
    val userCharLimit: Int = 4000
)
