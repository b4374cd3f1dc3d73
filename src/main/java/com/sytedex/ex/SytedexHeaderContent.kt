/*
 * Draws a header row: a small rounded logo tile beside a title and a one-line subtitle, all taken
 * from the UiState passed in. The logo is a Coil-loaded image from a configured URI, or the
 * bundled brand drawable when none is set. Title and subtitle both depend on showSetup: during
 * setup they show the display name and status; otherwise the nickname and context hint are
 * preferred. All values are read through state.value during composition, so a change to the state
 * recomposes this header.
 */
package com.sytedex.ex

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sytedex.ex.data.UiState

class SytedexHeaderContent(
    private val state: State<UiState>
) {
    @Composable operator fun invoke() {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    // isNotBlank sends a whitespace-only URI such as "  " to the bundled drawable
                    // instead of being parsed.
                    if (state.value.config.logoImageUri.isNotBlank()) {
                        // fillMaxSize with Crop fills the whole 36dp tile, and the clip on the Box
                        // rounds the image's corners as well.
                        AsyncImage(
                            model = Uri.parse(state.value.config.logoImageUri),
                            contentDescription = "logo",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Image(
                            painter = painterResource(R.drawable.ic_brand_logo),
                            contentDescription = "logo",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    // Falls back to the configured display name when there is no usable nickname.
                    val p = state.value.profile
                    // Example: with showSetup false and nickname "  ", takeIf yields null and the
                    // display name is shown; while showSetup is true the nickname is ignored even
                    // if a profile exists.
                    val title = if (!state.value.showSetup && p != null) {
                        p.nickname?.takeIf { it.isNotBlank() } ?: state.value.config.displayName
                    } else {
                        state.value.config.displayName
                    }
                    Text(title, fontWeight = FontWeight.SemiBold)

                    // Setup mode or a blank hint falls back to status, so the subtitle is never
                    // the empty hint.
                    val sub = if (!state.value.showSetup && state.value.contextHint.isNotBlank()) {
                        state.value.contextHint
                    } else {
                        state.value.status
                    }
                    // maxLines = 1 keeps the header height fixed; longer text is cut at the first
                    // line.
                    Text(
                        text = sub,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
}
