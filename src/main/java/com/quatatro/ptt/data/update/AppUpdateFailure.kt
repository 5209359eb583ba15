package com.quatatro.ptt.data.update

/** Reasons an app update can fail. */
enum class AppUpdateFailure {
    INVALID_METADATA,
    HTTP_FAILURE,
    NETWORK_FAILURE,
    STORAGE_FAILURE,
    /**
     * Used for oversized data and for part files of unexpected length.
     */
    SIZE_MISMATCH,
    SHA256_MISMATCH,
    PACKAGE_MISMATCH,
    VERSION_MISMATCH,
    SIGNATURE_MISMATCH,
    TIMED_OUT,
}
