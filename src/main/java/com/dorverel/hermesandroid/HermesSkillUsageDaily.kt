package com.dorverel.hermesandroid

/** 以天为粒度的技能使用量。 */
data class HermesSkillUsageDaily(
    val date: String,
    val viewCount: Int,
    val manageCount: Int,
    val totalCount: Int,
)
