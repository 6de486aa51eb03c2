/*
 * Runs as a standalone process that hands a PrivilegedService binder to the app named in args[0].
 * A loopback listener acts both as a single-instance check and as a wake-up signal. It obtains a
 * system Context through ActivityThread, starts the test tun device, then delivers the binder once
 * at start and again after every accepted connection. deliver takes an external reference to the
 * app's provider, calls it with the argument shape for the running SDK, and always releases it;
 * Looper.loop keeps the process alive.
 */
package com.beltano.carcast.privileged

import android.content.Context
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.system.exitProcess

// 셸 권한(app_process)으로 띄워지는 진입점. args[0]은 바인더를 받을 앱의 패키지 이름이다.
// PrivilegedService를 만들어 그 앱의 "<패키지>.shell" 프로바이더로 건네준다.
object ShellMain {
    private const val TAG = "CarCastShell"
    private const val SHELL_PACKAGE = "com.android.shell"
    const val PORT = 47291

    @JvmStatic
    fun main(args: Array<String>) {
        // With no arguments this throws before any port is bound.
        val packageName = args[0]

        // 포트를 이미 다른 인스턴스가 잡고 있으면 조용히 끝낸다.
        val listener = try {
            // The backlog is 4 and the socket is bound to loopback only. Any IOException here, not
            // just a port conflict, ends the process with status 0.
            ServerSocket(PORT, 4, InetAddress.getByName("127.0.0.1"))
        } catch (e: IOException) {
            Log.i(TAG, "이미 실행 중입니다: ${e.message}")
            exitProcess(0)
        }

        // The looper prepared here is run by the final Looper.loop, which blocks the main thread
        // so the daemon thread and the binder stay alive.
        Looper.prepareMainLooper()
        val activityThread = Class.forName("android.app.ActivityThread")
            .getMethod("systemMain").invoke(null)!!
        val context = activityThread.javaClass
            .getMethod("getSystemContext").invoke(activityThread) as Context

        val service = PrivilegedService(context)
        // 시험망 장치는 한 번만 만든다. 실패가 셸 자체를 멎게 하지 않도록 삼킨다.
        runCatching { TestTun.start(context) }.onFailure { Log.w(TAG, "시험망 장치 실패", it) }

        // 로컬 포트로 연결이 올 때마다 바인더를 다시 전달한다.
        thread(isDaemon = true, name = "shell-hello") {
            while (true) {
                // The connection carries no data; it is closed at once and only triggers a
                // redelivery, whose failure is logged so the loop keeps accepting.
                listener.accept().close()
                runCatching { deliver(packageName, service) }.onFailure { Log.w(TAG, "통로 전달 실패", it) }
            }
        }
        // The first delivery does not wait for a connection.
        runCatching { deliver(packageName, service) }.onFailure { Log.w(TAG, "통로 전달 실패", it) }
        Log.i(TAG, "셸 서비스 시작")
        Looper.loop()
    }

    // 앱의 프로바이더를 외부에서 붙잡아 바인더를 전달하고, 끝나면 다시 놓아준다.
    private fun deliver(packageName: String, service: IBinder) {
        val authority = "$packageName.shell"
        val am = activityManager()
        // A fresh token for each delivery identifies this external reference and is passed again
        // to release it.
        val token = Binder()
        val getProvider = am.javaClass.getMethod(
            "getContentProviderExternal", String::class.java, Int::class.javaPrimitiveType,
            IBinder::class.java, String::class.java,
        )
        // A null holder means the authority did not resolve; error throws into the caller's
        // runCatching.
        val holder = getProvider.invoke(am, authority, 0, token, "CarCastShell")
            ?: error("앱을 찾지 못했습니다")
        val provider = holder.javaClass.getField("provider").get(holder)!!
        try {
            val extras = Bundle().apply { putBinder(ShellProvider.KEY_BINDER, service) }
            call(provider, authority, extras)
        } finally {
            am.javaClass.getMethod("removeContentProviderExternal", String::class.java, IBinder::class.java)
                .invoke(am, authority, token)
        }
    }

    private fun activityManager(): Any {
        val smClass = Class.forName("android.os.ServiceManager")
        val binder = smClass.getMethod("getService", String::class.java).invoke(null, "activity")
        return Class.forName("android.app.IActivityManager\$Stub")
            .getMethod("asInterface", IBinder::class.java).invoke(null, binder)!!
    }

    // call의 모양은 SDK마다 달라 실행 시점에 골라 부른다.
    private fun call(provider: Any, authority: String, extras: Bundle) {
        // The method is ShellProvider's METHOD_BINDER, and the extras carry the binder under
        // KEY_BINDER.
        val tail = arrayOf<Any?>(authority, ShellProvider.METHOD_BINDER, null, extras)
        val arguments = when {
            // S and later pass 5 arguments, R passes 6 and older passes 5. The S and pre-R shapes
            // have the same count, so the parameter-type check below picks between
            // AttributionSource and String.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> arrayOf(attribution(), *tail)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> arrayOf(SHELL_PACKAGE, null, *tail)
            else -> arrayOf(SHELL_PACKAGE, *tail)
        }
        // first throws NoSuchElementException if no overload matches, which the caller logs.
        provider.javaClass.methods.first {
            it.name == "call" && it.parameterCount == arguments.size &&
                it.parameterTypes[0].isInstance(arguments[0])
        }
            .invoke(provider, *arguments)
    }

    /**
     * The attribution carries this process's uid with the shell package name.
     */
    private fun attribution(): Any {
        val builder = Class.forName("android.content.AttributionSource\$Builder")
            .getConstructor(Int::class.javaPrimitiveType).newInstance(android.os.Process.myUid())
        builder.javaClass.getMethod("setPackageName", String::class.java).invoke(builder, SHELL_PACKAGE)
        return builder.javaClass.getMethod("build").invoke(builder)!!
    }
}
