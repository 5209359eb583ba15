/*
 * Four desired runtime states; no behaviour is attached here.
 */
package com.quatatro.ptt.data.runtime

enum class PttRuntimeDesiredState {
    IDLE,
    LISTENING,
    LEAVING,
    LOGGED_OUT,
}
