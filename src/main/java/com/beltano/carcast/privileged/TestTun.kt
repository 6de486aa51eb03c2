/*
 * Looks up the test network service by name, builds a LinkAddress reflectively, and calls
 * whichever one-parameter createTunInterface overload exists. The resulting interface is stored in
 * held.
 */
package com.beltano.carcast.privileged

import android.content.Context
import android.util.Log
import java.lang.reflect.Array
import java.net.InetAddress

// 시험망 서비스로 tun 장치를 하나 만들어 100.96.0.1/32 주소를 붙이고 붙잡아 둔다.
object TestTun {
    private const val TAG = "CarCastShell"
    const val ADDRESS = "100.96.0.1"

    // 이 프로세스가 붙잡아 놓는 장치.
    @Volatile
    private var held: Any? = null

    // 장치를 만들고 주소를 붙인다. 실패는 삼키지 않고 던진다 — 호출부가 로그한다.
    fun start(context: Context) {
        // held is set only after success, so a failed attempt can be retried, while a successful
        // one makes later calls return early.
        if (held != null) return

        val manager = context.getSystemService("test_network")
            ?: error("시험망 서비스가 없습니다")
        val linkAddressClass = Class.forName("android.net.LinkAddress")
        val linkAddress = linkAddressClass.getConstructor(InetAddress::class.java, Int::class.javaPrimitiveType)
            .newInstance(InetAddress.getByName(ADDRESS), 32)

        // Only one-parameter overloads are candidates.
        val methods = manager.javaClass.methods.filter { it.name == "createTunInterface" && it.parameterCount == 1 }
        // 버전에 따라 주소를 Collection으로 받기도, 배열로 받기도 한다.
        val byCollection = methods.firstOrNull { Collection::class.java.isAssignableFrom(it.parameterTypes[0]) }
        val iface = (if (byCollection != null) {
            byCollection.invoke(manager, listOf(linkAddress))
        } else {
            // The array is typed as LinkAddress[] through reflection so that the array-typed
            // parameter accepts it.
            val arr = Array.newInstance(linkAddressClass, 1)
            Array.set(arr, 0, linkAddress)
            // first throws when neither overload exists; the exception reaches the caller.
            methods.first { it.parameterTypes[0].isArray }.invoke(manager, arr)
        })
            ?: error("장치를 만들지 못했습니다")

        held = iface
        val name = iface.javaClass.getMethod("getInterfaceName").invoke(iface)
        Log.i(TAG, "시험망 장치 $name 주소 $ADDRESS")
    }
}
