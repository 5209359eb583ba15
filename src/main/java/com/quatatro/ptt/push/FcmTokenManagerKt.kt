@file:JvmName("FcmTokenManagerKt")

package com.quatatro.ptt.push

// 在当前线程阻塞执行 suspend block 并返回其结果
internal fun <T> runBlocking(block: suspend () -> T): T = kotlinx.coroutines.runBlocking { block() }
