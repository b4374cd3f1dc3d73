/*
 * Holds the app's settings as one immutable serializable value: branding, model endpoint, location
 * and weather switches, network timeouts and memory behaviour.
 */
package com.sytedex.ex.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class AppConfig(
    val displayName: String = "墨创·ex前任",
    val launcherLabel: String = "墨创·ex前任",
    val logoText: String = "墨",
    val logoImageUri: String = "",
    val themeColor: String = "#7C4DFF",
    val baseUrl: String = "https://api.openai.com",
    @Transient val apiKey: String = "",
    val model: String = "gpt-4o-mini",
    val mode: String = "auto",
    val preciseLocation: Boolean = true,
    val weatherEnabled: Boolean = true,
    val appNameEditable: Boolean = true,
    val connectTimeoutSec: Int = 120,
    val readTimeoutSec: Int = 120,
    val memoryEnabled: Boolean = true,
    val memoryEveryTurns: Int = 4,
    val summaryThreshold: Int = 30
)
