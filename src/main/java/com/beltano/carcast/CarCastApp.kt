/*
 * Points the Kadb library's private key store at an adb_key.pem file in app-private storage once,
 * when the application process starts.
 */
package com.beltano.carcast

import android.app.Application
import com.bravevik.kadb.cert.KadbCert
import com.bravevik.kadb.cert.OkioFilePrivateKeyStore
import java.io.File
import okio.Path.Companion.toOkioPath

class CarCastApp : Application() {
    override fun onCreate() {
        super.onCreate()
        KadbCert.configure(OkioFilePrivateKeyStore(File(filesDir, "adb_key.pem").toOkioPath()))
    }
}
