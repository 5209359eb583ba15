/*
 * Looks up singletons through a Hilt entry point found by class name at runtime and calls its
 * getter by reflection, so callers get Any? and must cast it. Any failure is swallowed and yields
 * null: the class is missing, the getter is missing, or the call throws.
 */
package com.quatatro.ptt.service

import android.content.Context
import dagger.hilt.android.EntryPointAccessors

object PttLiveKitManagerResolver {
        fun resolve(ctx: Context): Any? =
        runCatching {
            // Each call repeats the class lookup and entry point retrieval; nothing is cached
            // between calls.
            val entryPointClass = Class.forName("com.quatatro.ptt.di.LiveKitManagerEntryPoint")
            val entryPoint = EntryPointAccessors.fromApplication(ctx.applicationContext, entryPointClass)
            entryPointClass.getMethod("getLiveKitManager").invoke(entryPoint)
        }.getOrNull()

    fun resolveRuntimeSession(ctx: Context): Any? =
        runCatching {
            val entryPointClass = Class.forName("com.quatatro.ptt.di.LiveKitManagerEntryPoint")
            val entryPoint = EntryPointAccessors.fromApplication(ctx.applicationContext, entryPointClass)
            entryPointClass.getMethod("getRuntimeSessionController").invoke(entryPoint)
        }.getOrNull()

    fun resolveBackgroundListeningLeaseValidator(ctx: Context): Any? =
        runCatching {
            val entryPointClass = Class.forName("com.quatatro.ptt.di.LiveKitManagerEntryPoint")
            val entryPoint = EntryPointAccessors.fromApplication(ctx.applicationContext, entryPointClass)
            entryPointClass.getMethod("getBackgroundListeningLeaseValidator").invoke(entryPoint)
        }.getOrNull()
}
