package com.sytedex.ex.prompt

// 编译结果：两段文本 + 质量分 + 问题列表
data class CompiledProfileText(
    val memories: String,
    val persona: String,
    val qualityScore: Int,
    val qualityNotes: List<String>
)
