/*
 * Gathers this device's IPv4 addresses from every interface that is up and not loopback, as
 * interface-name and address pairs. The plain list keeps enumeration order, while the car list
 * filters and reorders those pairs by interface-name patterns.
 */
package com.beltano.carcast.net

import java.net.Inet4Address
import java.net.NetworkInterface

object LocalAddresses {
    fun ipv4(): List<String> = interfaces().map { it.second }

    // Candidate IPs the car could connect to. Cellular interfaces are dropped
    // and hotspot adapters are listed first.
    fun forCar(): List<String> = rankForCar(interfaces())

    private fun interfaces(): List<Pair<String, String>> =
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { ni ->
                ni.inetAddresses.toList()
                    .filterIsInstance<Inet4Address>()
                    .mapNotNull { ia -> ia.hostAddress?.let { ni.name to it } }
            }

    private val CELLULAR = Regex("^(rmnet|ccmni|v4-|pdp|dummy|tun|ifb)")
    // Wi-Fi hotspot adapters: when the phone tethers, the host AP lives on
    // swlan0/softapN and the car joins it as a Wi-Fi client, so these rank first.
    private val HOTSPOT = Regex("^(swlan|softap|ap\\d|wlan[1-9])")

    /**
     * sortedBy is stable, so each group keeps its enumeration order. For example, rmnet0, wlan0
     * and swlan0 yield the swlan0 address, then the wlan0 address. wlan0 does not match wlan[1-9].
     */
    internal fun rankForCar(entries: List<Pair<String, String>>): List<String> =
        entries
            .filter { !CELLULAR.containsMatchIn(it.first) }
            .sortedBy { if (HOTSPOT.containsMatchIn(it.first)) 0 else 1 }
            .map { it.second }
}
