package com.sytedex.ex.data

import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/** Local time with its offset, to the second, e.g. 2026-12-17T10:05:00+08:00. */
fun nowIso(): String = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

fun nowMillis(): Long = System.currentTimeMillis()
