/*
 * Stand-in for the system's VPN builder, which Robolectric lacks: addAddress and addRoute accept the
 * address and prefix (the real ones parse it with libcore's InetAddress.parseNumericAddress, which the
 * JVM lacks), and establish gives a real file descriptor, /dev/null read-write, as a tunnel that
 * carries no traffic; its close() releases it.
 */
package com.beltano.carcast.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class StandInVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
