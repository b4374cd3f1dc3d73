package com.sytedex.ex.prompt

// 判定清洗后的行是否有效（长度够才保留）
private val sampleLineLengthCheck: (String) -> Boolean = { it.length >= 3 }
