/*
 * Renders a scrollable settings form that edits the app configuration and the profile intake, and
 * lists archived versions and stored memories. Every input is stateless: it shows a value read
 * from the passed UiState and reports an edit by handing onConfig or onIntake a function that
 * copies the old object with one field changed. The caller applies that function and recomposes
 * this screen with the new state. Compiling, rollback, memory deletion, logo picking and location
 * requests are passed on through callbacks, and the only state kept here is the scroll position.
 * LogoBadge shows either the chosen image URI or a bundled drawable.
 */
package com.sytedex.ex.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sytedex.ex.R
import com.sytedex.ex.data.AppConfig
import com.sytedex.ex.data.IntakeInput
import com.sytedex.ex.data.UiState

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in. The two updater callbacks take an old-to-new
 * function rather than a finished value, so the caller can apply each edit to the config or intake
 * it holds at that moment instead of to the snapshot this composition read.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SetupScreen(
    state: UiState,
    onConfig: ((AppConfig) -> AppConfig) -> Unit,
    onIntake: ((IntakeInput) -> IntakeInput) -> Unit,
    onCompile: () -> Unit,
    locationGranted: Boolean,
    onAskLocation: () -> Unit,
    onPickLogo: () -> Unit,
    onCloseSetup: () -> Unit,
    onRollback: (Int) -> Unit,
    onDeleteMemory: (String) -> Unit,
) {
    // rememberScrollState keeps the scroll offset across recompositions, so typing in a field that
    // rebuilds the screen does not jump back to the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The warning card appears only when storageWarning has non-whitespace text; an empty or
        // blank string hides it completely.
        if (state.storageWarning.isNotBlank()) {
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3F1))) {
                Text(state.storageWarning, modifier = Modifier.padding(12.dp), color = Color(0xFF9B3D35), style = MaterialTheme.typography.bodySmall)
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("基础配置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the badge's default 72.dp size; an empty logoImageUri falls back to the
                    // bundled drawable.
                    LogoBadge(state.config.logoImageUri)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("当前显示品牌", style = MaterialTheme.typography.labelMedium)
                        Text(state.config.displayName, fontWeight = FontWeight.SemiBold)
                        FilledTonalButton(onClick = onPickLogo) { Text("选择 logo 图片") }
                    }
                }
                // Each field's change handler copies only its own property, so edits to one field
                // leave the other config values untouched.
                OutlinedTextField(state.config.displayName, { v -> onConfig { it.copy(displayName = v) } }, label = { Text("显示名称") }, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedTextField(state.config.logoText, { v -> onConfig { it.copy(logoText = v) } }, label = { Text("Logo 文字") }, modifier = Modifier.weight(1f))
                    OutlinedTextField(state.config.themeColor, { v -> onConfig { it.copy(themeColor = v) } }, label = { Text("主题色") }, modifier = Modifier.weight(1f))
                }
                OutlinedTextField(state.config.baseUrl, { v -> onConfig { it.copy(baseUrl = v) } }, label = { Text("Base URL") }, modifier = Modifier.fillMaxWidth())
                // PasswordVisualTransformation only masks what is drawn; the key is stored and
                // passed to onConfig as plain text.
                OutlinedTextField(state.config.apiKey, { v -> onConfig { it.copy(apiKey = v) } }, label = { Text("API Key") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                OutlinedTextField(state.config.model, { v -> onConfig { it.copy(model = v) } }, label = { Text("Model") }, modifier = Modifier.fillMaxWidth())
                // 超时配置（秒），0 显示为空
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    // A stored 0 is shown as an empty field, and any text that does not parse as
                    // an Int is stored as 0. That includes an empty field, "12a" or a number too
                    // large for Int. For example, typing "30" stores 30, while clearing the field
                    // stores 0, which then displays as blank again rather than as "0".
                    OutlinedTextField(
                        if (state.config.connectTimeoutSec == 0) "" else state.config.connectTimeoutSec.toString(),
                        { v -> onConfig { it.copy(connectTimeoutSec = v.toIntOrNull() ?: 0) } },
                        label = { Text("连接超时(秒)") },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    OutlinedTextField(
                        if (state.config.readTimeoutSec == 0) "" else state.config.readTimeoutSec.toString(),
                        { v -> onConfig { it.copy(readTimeoutSec = v.toIntOrNull() ?: 0) } },
                        label = { Text("单次读取超时(秒)") },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                // This hint is plain text. This screen neither fills in the 120-second default nor
                // raises values to 5; it stores whatever the fields parse to.
                Text("超时默认 120 秒，慢模型/弱网可调大。最低按 5 秒生效。", style = MaterialTheme.typography.labelSmall)
                // ===== 位置 & 开关 =====
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checking the box calls onAskLocation before the flag is stored, while
                    // unchecking only stores false. The flag is saved as true whether or not
                    // permission is later granted.
                    Checkbox(state.config.preciseLocation, { v -> if (v) onAskLocation(); onConfig { it.copy(preciseLocation = v) } })
                    Text("精确定位")
                    Spacer(Modifier.width(8.dp))
                    Checkbox(state.config.weatherEnabled, { v -> onConfig { it.copy(weatherEnabled = v) } })
                    Text("天气")
                    Spacer(Modifier.width(8.dp))
                    Checkbox(state.config.memoryEnabled, { v -> onConfig { it.copy(memoryEnabled = v) } })
                    Text("长期记忆")
                }
                // When permission has not been granted, no status line is shown at all.
                if (locationGranted) Text("定位权限：已允许", style = MaterialTheme.typography.labelSmall)
                // ===== 模式 =====
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Top) {
                    // Each pair holds a stored mode key and its display label. A chip is selected
                    // when config.mode equals its key, so a mode value outside these four leaves
                    // no chip selected.
                    listOf("auto" to "自动", "raw" to "尽量像原话", "natural" to "更自然", "reserved" to "更克制").forEach { (value, label) ->
                        FilterChip(selected = state.config.mode == value, onClick = { onConfig { it.copy(mode = value) } }, label = { Text(label) })
                    }
                }
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("对象档案", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                OutlinedTextField(state.intake.nickname, { v -> onIntake { it.copy(nickname = v) } }, label = { Text("对方称呼") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(state.intake.basicInfo, { v -> onIntake { it.copy(basicInfo = v) } }, label = { Text("基础设定（性别、关系、身份等）") }, minLines = 2, maxLines = 4, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(state.intake.personaInput, { v -> onIntake { it.copy(personaInput = v) } }, label = { Text("人物信息（性格、喜怒哀乐、口头禅）") }, minLines = 2, maxLines = 4, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(state.intake.sampleMessages, { v -> onIntake { it.copy(sampleMessages = v) } }, label = { Text("聊天样本（粘贴对方真实说的话）") }, minLines = 3, maxLines = 6, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(state.intake.behaviorExamples, { v -> onIntake { it.copy(behaviorExamples = v) } }, label = { Text("典型行为例子") }, minLines = 2, maxLines = 5, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(state.intake.oocBoundaries, { v -> onIntake { it.copy(oocBoundaries = v) } }, label = { Text("禁忌/边界雷点") }, minLines = 2, maxLines = 5, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Disabling the button while compiling is true stops a second compile from
                    // starting, and the label switches to show progress.
                    Button(onClick = onCompile, enabled = !state.compiling) { Text(if (state.compiling) "编译中…" else "编译灵魂档案") }
                    // The return button appears only once a compiled profile exists, so a
                    // first-time setup cannot leave this screen this way.
                    if (state.profile != null) {
                        OutlinedButton(onClick = onCloseSetup) { Text("返回") }
                    }
                }
                state.profile?.let { profile ->
                    // 质量评分
                    if (profile.qualityScore > 0) {
                        val color = if (profile.qualityScore >= 80) MaterialTheme.colorScheme.primary else Color(0xFFB26A00)
                        Text("档案质量：${profile.qualityScore}/100", color = color, fontWeight = FontWeight.SemiBold)
                        profile.qualityNotes.forEach { note -> Text("· $note", color = Color(0xFF777777), style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
        // ===== 版本历史（最多 10 个） =====
        if (state.versions.isNotEmpty()) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("历史版本（最多 10 个）", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // The list is reversed, so its last entry is shown first. Rollback passes the
                    // stored version number, not the row position.
                    state.versions.reversed().forEach { v ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("v${v.version} · ${v.note}", style = MaterialTheme.typography.bodyMedium)
                                Text(v.archivedAt, style = MaterialTheme.typography.labelSmall)
                            }
                            OutlinedButton(onClick = { onRollback(v.version) }) { Text("回退") }
                        }
                    }
                }
            }
        }
        // ===== 长期记忆 =====
        if (state.profile != null && state.profile.longTermMemory.isNotEmpty()) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The header counts every memory, but the rows show at most the last 20,
                    // newest first. With 35 memories the header reads 35 and the rows run from
                    // item 35 down to item 16.
                    Text("长期记忆（${state.profile.longTermMemory.size} 条）", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    state.profile.longTermMemory.takeLast(20).reversed().forEach { m ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Text("· (${m.kind}) ${m.content}", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            // Deletion is keyed by the memory's id, so the shown subset and its
                            // order do not affect which entry is removed.
                            TextButton(onClick = { onDeleteMemory(m.id) }) { Text("删除") }
                        }
                    }
                }
            }
        }
        // ===== 支持卡片 =====
        SponsorCard()
    }
}

/**
 * Opens a fixed sponsor page through an ACTION_VIEW intent. runCatching swallows any exception
 * from startActivity, for example when no app can handle the link, so the tap then does nothing
 * instead of crashing the screen.
 */
@Composable
private fun SponsorCard() {
    val ctx = LocalContext.current
    val url = "https://sponsor.example/a/creator"
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("支持作者", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("这个小 app 是「拿来玩」的私密项目，没有广告也不卖会员。如果它陪你度过了一些时刻，可以请作者喝杯咖啡。", style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("爱发电赞助") }
        }
    }
}

/**
 * Draws a square of the given size on a white background, clipped to rounded corners. A non-blank
 * URI string is loaded with Coil's AsyncImage, otherwise the bundled drawable is used; both are
 * cropped to fill the square.
 */
@Composable
fun LogoBadge(logoImageUri: String, size: Dp = 72.dp) {
    // The card shape and the inner clip use the same 18.dp radius, so the cropped image corners
    // line up with the card's outline.
    Card(shape = RoundedCornerShape(18.dp)) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            if (logoImageUri.isNotBlank()) {
                AsyncImage(model = Uri.parse(logoImageUri), contentDescription = "logo", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Image(
                    painter = painterResource(id = R.drawable.ic_brand_logo),
                    contentDescription = "logo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
