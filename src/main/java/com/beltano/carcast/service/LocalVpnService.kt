/*
 * Runs a VpnService whose tunnel assigns the device the single address ADDRESS and routes only
 * that /32, capturing no other traffic. Callers check consent with isAllowed and then call start,
 * which builds the tunnel once. stop goes through the same onStartCommand path, and revocation or
 * destruction also closes the tunnel.
 */
package com.beltano.carcast.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

/**
 * Owner of a host-local VpnService tunnel.
 *
 * The TUN only carries a single host route to [ADDRESS]; no other traffic
 * is captured.
 */
class LocalVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            close()
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated starts reuse the open tunnel; establish returns null without consent, leaving
        // tunnel null so a later start retries.
        if (tunnel == null) {
            tunnel = Builder()
                .setSession("Tenect")
                .addAddress(ADDRESS, 32)
                // A host route to just this address — we capture nothing else.
                .addRoute(ADDRESS, 32)
                .establish()
            Log.i(TAG, "가상 주소 $ADDRESS 연결: ${tunnel != null}")
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        close()
        super.onRevoke()
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    /** Closes the tunnel, ignoring any failure. */
    private fun close() {
        runCatching { tunnel?.close() }
        // Clearing the field lets a later start build a fresh tunnel.
        tunnel = null
    }

    companion object {
        private const val TAG = "CarCast"
        const val ADDRESS = "100.96.0.1"

        private const val ACTION_STOP = "com.beltano.carcast.action.VPN_STOP"

        /** Whether the system has granted the VPN consent already. */
        fun isAllowed(context: Context): Boolean = prepare(context) == null

        fun start(context: Context) {
            context.startService(Intent(context, LocalVpnService::class.java))
        }

        fun stop(context: Context) {
            // Sent as a start command so onStartCommand can close the tunnel before stopSelf.
            context.startService(
                Intent(context, LocalVpnService::class.java).setAction(ACTION_STOP)
            )
        }
    }
}
