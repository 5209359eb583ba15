package com.quatatro.ptt.ui.components

/**
 * States the PTT ring can display, from idle to emergency.
 */
enum class PttRingState {
    idle,               // 대기
    pressed,            // PTT 누르는 중
    connecting,         // 채널 연결 시도
    txPressedEarly,     // 전송 초기
    txPressedStable,    // 전송 안정
    receiving,          // 수신 중
    disconnected,       // 연결 끊김
    emergency           // 비상
}
