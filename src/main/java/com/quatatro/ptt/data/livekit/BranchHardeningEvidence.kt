package com.quatatro.ptt.data.livekit

import android.content.Context
import com.quatatro.ptt.BuildConfig
import com.quatatro.ptt.diagnostics.BackgroundPttTimeline

/** Records which build is running, so later diagnostic events can be tied to it. */
object BranchHardeningEvidence {
    fun write(context: Context) = BackgroundPttTimeline.record(
        context,
        "build_evidence",
        "candidate" to BuildConfig.APP_CANDIDATE_ID,
        "sha" to BuildConfig.APP_BUILD_SHA,
        "digest" to BuildConfig.APP_SOURCE_DIGEST,
    )
}
