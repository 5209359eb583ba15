package com.quatatro.ptt.vm

import com.quatatro.ptt.util.QrParseResult

/**
 * QR 扫描状态机:
 *
 *   Idle ──(startScanning)──> Scanning ──(解析成功)──> Detected ──(consume)──> Scanning
 *                                      └──(解析失败)──> Error ──(consume)──> Scanning
 *   任意状态 ──(reset)──> Idle
 */
sealed interface QrScanState {
    /** 初始/已重置 */
    data object Idle : QrScanState

    /** 相机实时取景，等待解析 */
    data object Scanning : QrScanState

    /** 解析到有效邀请二维码 */
    data class Detected(val result: QrParseResult) : QrScanState

    /** 解析失败，附带错误信息供 UI 展示 */
    data class Error(val message: String) : QrScanState
}
