/*
 * Holds one release entry as filled in by AppUpdateClient, with zero for missing numbers.
 */
package com.dorverel.hermesandroid

data class AppUpdateLatest(
    val id: Int,
    val appName: String,
    val platform: String,
    val versionName: String,
    val versionCode: Int,
    val buildNumber: String,
    val changelog: String,
    val forceUpdate: Boolean,
    val fileSize: Long,
    val createdAt: String,
    val downloadUrl: String,
    val filename: String,
)
