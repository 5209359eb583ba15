package com.quatatro.ptt.vm

import androidx.lifecycle.ViewModel

import com.quatatro.ptt.util.QrParseResult
import com.quatatro.ptt.util.parseInviteQr

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 扫码页 ViewModel。
 *
 * 职责:
 * 1. 驱动扫码状态机（见 [QrScanState]）：
 *    Idle ─startScanning─▶ Scanning ─onScannedText─▶ Detected / Error ─consume─▶ Scanning
 *    任意状态 ─reset─▶ Idle
 * 2. 解析二维码文本为 [QrParseResult]。本类只负责“解析后（Detected）”这一步，
 *    是否跳转由上层监听 [state] 后调用 [consume] 触发。
 *
 * ViewModel 不持有任何 Context，只是一个轻量状态机。
 */
@HiltViewModel
class QrScanVm @Inject constructor() : ViewModel() {

    private val _state = MutableStateFlow<QrScanState>(QrScanState.Idle)
    val state: StateFlow<QrScanState> = _state.asStateFlow()

    fun startScanning() {
        _state.value = QrScanState.Scanning
    }

    /**
     * Overwrites any state, so a second scan replaces a Detected result that was never consumed. A
     * null parse becomes Error.
     */
    fun onScannedText(text: String) {
        val parsed = parseInviteQr(text)
        _state.value = if (parsed != null) {
            QrScanState.Detected(parsed)
        } else {
            QrScanState.Error("无法识别的二维码")
        }
    }

    /** 用户关闭错误提示或消费了结果后回到可继续扫描状态。 */
    fun consume() {
        // Returns to Scanning rather than Idle, so scanning continues after a result or error.
        _state.value = QrScanState.Scanning
    }

    fun reset() {
        _state.value = QrScanState.Idle
    }
}
