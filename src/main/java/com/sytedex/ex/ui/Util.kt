/*
 * Splits an assistant reply into at most eight short chat blocks and asks the launcher to pin a
 * shortcut that opens MainActivity. The shortcut icon is tried in order: the configured logo image
 * URI, then the bundled brand drawable, then a generated square showing logo text on the theme
 * color. A failure at each step falls through to the next instead of throwing.
 */
package com.sytedex.ex.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.sytedex.ex.MainActivity
import com.sytedex.ex.R
import com.sytedex.ex.data.AppConfig

/**
 * Lines of 80 characters or fewer stay whole, while longer lines are cut into sentences and
 * regrouped into blocks of about 40 characters.
 */
fun splitAssistantReply(reply: String): List<String> {
    val normalized = reply.replace("\r\n", "\n").trim()
    if (normalized.isBlank()) return emptyList()
    val paragraphized = normalized.split("\n").map { it.trim() }.filter { it.isNotBlank() }
    val baseParts = paragraphized.ifEmpty { listOf(normalized) }
    val blocks = mutableListOf<String>()
    baseParts.forEach { part ->
        if (part.length <= 80) {
            blocks += part
            return@forEach
        }
        // The lookbehind split keeps each punctuation mark attached to the sentence it ends.
        val sentenceParts = part.split(Regex("(?<=[。！？!?…])")).map { it.trim() }.filter { it.isNotBlank() }
        var current = StringBuilder()
        sentenceParts.forEach { sentence ->
            if (current.isNotEmpty() && current.length + sentence.length > 40) {
                blocks += current.toString()
                current = StringBuilder()
            }
            current.append(sentence)
        }
        if (current.isNotEmpty()) blocks += current.toString()
    }
    // Blocks past the eighth are dropped.
    return blocks.take(8).ifEmpty { listOf(normalized) }
}

fun publishLauncherShortcut(context: Context, config: AppConfig) {
    val shortcutIntent = Intent(context, MainActivity::class.java).also {
        it.action = Intent.ACTION_VIEW
    }
    val shortcutInfo = ShortcutInfoCompat.Builder(context, "sytedex-ex-shortcut")
        .setShortLabel(config.launcherLabel.ifBlank { config.displayName })
        .setIcon(buildShortcutIcon(context, config))
        .setIntent(shortcutIntent)
        .build()
    // Any exception from the pin request is swallowed, and the null callback means no notice
    // arrives when the user accepts.
    runCatching {
        ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, null)
    }
}

private fun buildShortcutIcon(context: Context, config: AppConfig): IconCompat {
    if (config.logoImageUri.isBlank()) {
        return buildBrandShortcutIcon(context) ?: buildTextShortcutIcon(config.logoText, config.themeColor)
    }
    return runCatching {
        // Decoding a missing or unreadable stream fails inside runCatching, which sends control to
        // the fallbacks.
        context.contentResolver.openInputStream(Uri.parse(config.logoImageUri)).use { input ->
            IconCompat.createWithBitmap(BitmapFactory.decodeStream(input))
        }
    }.getOrNull() ?: buildBrandShortcutIcon(context) ?: buildTextShortcutIcon(config.logoText, config.themeColor)
}

private fun buildBrandShortcutIcon(context: Context): IconCompat? = runCatching {
    BitmapFactory.decodeResource(context.resources, R.drawable.ic_brand_logo)?.let { bitmap ->
        IconCompat.createWithBitmap(bitmap)
    }
}.getOrNull()

/**
 * Paints a 192-pixel square in the theme color, or the fixed purple if the hex is invalid.
 */
private fun buildTextShortcutIcon(text: String, themeHex: String): IconCompat {
    val size = 192
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val background = runCatching { Color.parseColor(themeHex) }.getOrElse { Color.parseColor("#7C4DFF") }
    canvas.drawColor(background)
    val paint = Paint().apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 92f
        isAntiAlias = true
        isFakeBoldText = true
    }
    // The text is cut to two characters, becomes 墨 when blank, and is centered horizontally on a
    // baseline of 116.
    canvas.drawText(text.ifBlank { "墨" }.take(2), size / 2f, 116f, paint)
    return IconCompat.createWithBitmap(bitmap)
}
