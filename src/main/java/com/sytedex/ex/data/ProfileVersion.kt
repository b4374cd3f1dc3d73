package com.sytedex.ex.data

import kotlinx.serialization.Serializable

/** An archived profile in the version history. */
@Serializable
data class ProfileVersion(
    val version: Int,
    val archivedAt: String,
    val note: String,
    val profile: ExProfile,
)
