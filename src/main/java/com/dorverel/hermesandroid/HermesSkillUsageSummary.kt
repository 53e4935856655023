package com.dorverel.hermesandroid

/** 技能使用统计汇总。 */
data class HermesSkillUsageSummary(
    val totalLoads: Int,
    val totalEdits: Int,
    val totalActions: Int,
    val distinctSkills: Int,
)
