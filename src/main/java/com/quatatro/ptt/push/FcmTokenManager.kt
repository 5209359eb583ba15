package com.quatatro.ptt.push

import android.util.Log
import com.quatatro.ptt.data.DeviceRepository
import com.quatatro.ptt.data.dto.AddDeviceResponseData
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import retrofit2.HttpException

@Singleton
class FcmTokenManager @Inject constructor(
    private val deviceRepo: DeviceRepository
) {
    // lastToken 用于 dedupe（避免同一 token 重复 register）
    @Volatile private var lastToken: String? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 同步调 register，用 runBlocking 等 register 完成。
     * 仅 register 返回结果时才保存 lastToken，失败后同一 token 可再次重试。
     *
     * @return [AddDeviceResponseData] register 的返回值；token 与 lastToken 相同或 register 抛异常时返回 null。
     */
    fun onNewToken(token: String, appVersion: String?, deviceModel: String?): AddDeviceResponseData? {
        // The dedupe only compares against a token that registered successfully, so a token whose
        // registration failed is tried again on the next call.
        if (token == lastToken) return null  // dedupe：同一 token 重复 onNewToken 跳过
        val result = runCatching {
            // This resolves to the package-level runBlocking helper and blocks the calling thread
            // until register returns.
            runBlocking {
                deviceRepo.register("android", "fcm", token, appVersion, deviceModel)
            }
        }
        // Every exception becomes a null result and lastToken stays unchanged, so a failed refresh
        // never crashes the caller.
        result.exceptionOrNull()?.let { e ->
            when (e) {
                is HttpException -> Log.w(TAG, "fcm token register HTTP ${e.code()}, catch 不 crash (留主公 re-login / 网络恢复后重试)", e)
                else -> Log.w(TAG, "fcm token register 未知错误, catch 不 crash", e)
            }
            return null
        }
        val output = result.getOrNull()
        if (output != null) {
            lastToken = token
        }
        return output
    }

    companion object {
        private const val TAG = "FcmTokenManager"
    }
}
