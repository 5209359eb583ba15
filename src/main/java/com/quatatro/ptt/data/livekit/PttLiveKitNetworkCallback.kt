/*
 * Relays connectivity events to PttLiveKitManager with a tag naming each event: availability and
 * capability changes go to handleNetworkCapabilities, and loss goes to markDefaultNetworkLost.
 */
package com.quatatro.ptt.data.livekit

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class PttLiveKitNetworkCallback(
    private val cm: ConnectivityManager,
    private val manager: PttLiveKitManager,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // onAvailable carries no capabilities, so they are queried here; the result is null if the
        // network is already gone.
        val caps = cm.getNetworkCapabilities(network)
        manager.handleNetworkCapabilities(network, caps, "on_available")
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        manager.handleNetworkCapabilities(network, caps, "capabilities_changed")
    }

    override fun onLost(network: Network) {
        manager.markDefaultNetworkLost(network, "on_lost")
    }
}
