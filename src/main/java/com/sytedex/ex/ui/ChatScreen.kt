/*
 * Renders the chat from one UiState and reports every user action through callbacks; its only
 * state of its own is the list's scroll position. Messages are flattened into role-and-text rows,
 * with each assistant message cut into several rows by splitAssistantReply. The list scrolls to
 * the newest row whenever the row count changes. Under the list, a failure row with the current
 * status and a retry button appears while chatFailure is set, and the input row swaps send for
 * stop while busy.
 */
package com.sytedex.ex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sytedex.ex.data.UiState

/**
 * The chat: user messages on the right, each assistant message split into bubbles on the left, a
 * draft field with send (stop while a reply runs) and retry after a failed reply.
 */
@Composable
fun ChatScreen(
    vmState: UiState,
    innerPadding: PaddingValues,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onRetry: () -> Unit,
) {
    // Each assistant message becomes several bubbles, so the list is of (role, text) rows.
    val bubbles = vmState.messages.flatMap { m ->
        if (m.role == "assistant") splitAssistantReply(m.content).map { m.role to it } else listOf(m.role to m.content)
    }
    val listState = rememberLazyListState()
    // Keyed on the row count, so a new message, or a reply that splits into more bubbles, scrolls
    // to the bottom. Rows that change without changing the count do not scroll.
    LaunchedEffect(bubbles.size) { if (bubbles.isNotEmpty()) listState.animateScrollToItem(bubbles.lastIndex) }
    Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The role decides the side and colour. Only "user" is drawn on the right in the
            // primary colour; any other role is drawn as a white bubble on the left.
            items(bubbles) { (role, text) ->
                val mine = role == "user"
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    Text(
                        text,
                        color = if (mine) Color.White else Color(0xFF1F1F1F),
                        modifier = Modifier
                            .widthIn(max = 280.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (mine) MaterialTheme.colorScheme.primary else Color.White)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
        if (vmState.chatFailure != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the status text, which holds the readable error while a failure is
                // pending. The weight lets the text wrap instead of pushing the button off screen.
                Text(vmState.status, color = Color(0xFF9B3D35), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = onRetry) { Text("重试") }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(vmState.draft, onDraft, modifier = Modifier.weight(1f), placeholder = { Text("说点什么…") }, maxLines = 4)
            // busy picks the button: stop while a reply runs, otherwise send. Send stays disabled
            // for a blank or whitespace-only draft.
            if (vmState.busy) {
                OutlinedButton(onClick = onStop) { Text("停止") }
            } else {
                Button(onClick = onSend, enabled = vmState.draft.isNotBlank()) { Text("发送") }
            }
        }
    }
}
