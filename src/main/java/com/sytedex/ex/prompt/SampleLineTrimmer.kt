package com.sytedex.ex.prompt

// 清洗单行：去首尾空白
private val sampleLineTrim: (String) -> String = { it.trim() }
