/*
 * Registers this device's push token with the backend through ApiService.addDevice and returns the
 * server's response data.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.AddDeviceRequestDto
import com.quatatro.ptt.data.dto.AddDeviceResponseData
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DeviceRepository @Inject constructor(
    private val api: ApiService
) {
    /**
     * A null appVersion or deviceModel is passed through unchanged. Nothing is caught here, so any
     * API failure reaches the caller.
     */
    suspend fun register(
        platform: String,
        pushProvider: String,
        pushToken: String,
        appVersion: String?,
        deviceModel: String?
    ): AddDeviceResponseData {
        return api.addDevice(
            AddDeviceRequestDto(
                platform = platform,
                pushProvider = pushProvider,
                pushToken = pushToken,
                appVersion = appVersion,
                deviceModel = deviceModel
            )
        ).data
    }
}
