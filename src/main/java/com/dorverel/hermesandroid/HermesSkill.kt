package com.dorverel.hermesandroid

/**
 * 一个 Hermes 技能的摘要信息。
 */
data class HermesSkill(
    val name: String,
    val category: String,
    val description: String,
    val enabled: Boolean,
    val pinned: Boolean,
    val source: String,
    val sourcePath: String,
    val modified: Boolean,
    val patchCount: Int,
    val useCount: Int,
    val viewCount: Int,
) {
    /** category 为空时的展示标签。 */
    val categoryLabel: String get() = if (category.isBlank()) "默认" else category

    /** 来源的中文短标签。 */
    val sourceLabel: String
        get() = when (source) {
            "builtin" -> "内置"
            "local" -> "本地"
            "external" -> "外部"
            "hub" -> "Hub"
            else -> source.ifBlank { "未知" }
        }
}
