// Stand-in for the WebRTC classes of io.livekit:livekit-android 2.23.5 (package livekit.org.webrtc):
// native WebRTC cannot load on the JVM, so these are plain Kotlin with the members the app calls.
package livekit.org.webrtc

/** The process's EGL context; without a GPU there is nothing to hold or free. */
interface EglBase {
    fun release()

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override fun release() = Unit
        }
    }
}

class RTCStats(val timestampUs: Long, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Long, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
