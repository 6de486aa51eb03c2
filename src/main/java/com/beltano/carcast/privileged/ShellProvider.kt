/*
 * Receives the binder sent by the shell process through call. Only the "binder" method, with a
 * binder in its extras and from an allowed uid, reaches ShellBridge. Every query and update method
 * is a no-op.
 */
package com.beltano.carcast.privileged

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Binder
import android.os.Bundle

// 셸 프로세스가 바인더를 건네는 통로 프로바이더.
// 셸(2000)이나 루트(0)에서 온 호출만 받아 ShellBridge로 넘긴다.
class ShellProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val caller = Binder.getCallingUid()
        // Other callers get null and cause no effect.
        if (caller != SHELL_UID && caller != ROOT_UID) return null

        if (method == METHOD_BINDER) {
            // Missing extras or a missing key returns an empty bundle without touching
            // ShellBridge.
            val binder = extras?.getBinder(KEY_BINDER) ?: return Bundle.EMPTY
            ShellBridge.onBinder(binder)
        }
        // Allowed callers using an unknown method also get an empty bundle.
        return Bundle.EMPTY
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Nothing? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0

    companion object {
        const val METHOD_BINDER = "binder"
        const val KEY_BINDER = "binder"
        private const val SHELL_UID = 2000
        private const val ROOT_UID = 0
    }
}
