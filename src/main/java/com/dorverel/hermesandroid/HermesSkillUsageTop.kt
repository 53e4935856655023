package com.dorverel.hermesandroid

/** 单个技能在统计期内的使用量及占比。 */
data class HermesSkillUsageTop(
    val skill: String,
    val viewCount: Int,
    val manageCount: Int,
    val totalCount: Int,
    val percentage: Double,
    val lastUsedAt: Double,
)
