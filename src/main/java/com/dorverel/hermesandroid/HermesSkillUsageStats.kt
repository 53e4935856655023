package com.dorverel.hermesandroid

/**
 * 技能使用统计。
 */
data class HermesSkillUsageStats(
    val periodDays: Int,
    val summary: HermesSkillUsageSummary,
    val byDay: List<HermesSkillUsageDaily>,
    val topSkills: List<HermesSkillUsageTop>,
)
