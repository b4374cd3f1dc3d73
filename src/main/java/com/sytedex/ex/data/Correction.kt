/*
 * Holds one serializable correction rule and renders it as a single list line, dropping the scene
 * tag or wrong clause when blank.
 */
package com.sytedex.ex.data

import kotlinx.serialization.Serializable

/** 一条纠正规则，scope 决定适用范围。 */
@Serializable
data class Correction(
    val scope: String = "persona",
    val scene: String = "",     // 纠正对应的场景
    val wrong: String = "",     // 错误的做法
    val right: String = "",     // 应该的做法
    val createdAt: String = nowIso(),   // ISO 时间戳
) {
    /** 渲染成一行列表文本。 */
    fun render(): String {
        val scenePrefix = if (scene.isBlank()) "" else "[场景：$scene] "
        val wrongClause = if (wrong.isBlank()) "" else "不应该$wrong，"
        // Right is always emitted, even when blank; with scene and wrong both blank, right "X"
        // yields "- 应该X".
        return "- ${scenePrefix}${wrongClause}应该$right"
    }
}
