package io.connect.app

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.IVpnManager
import android.os.IInterface
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import com.android.internal.net.VpnConfig
import io.connect.app.update.AppUpdates
import java.io.File
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowVpnService

/**
 * Plays the system's part for a test: VPN consent is held, establish() gets a TUN descriptor (a
 * plain file here) and its interface settings are kept in [vpnConfig], the install has its
 * ANDROID_ID, and each service the app asked for is started as the system would: one instance per
 * class across its start commands, destroyed once it stopped itself with its latest start id. Make
 * it before the activity starts; making another is what a new process would reset.
 */
class SystemPart(private val app: Application) {

    private val running = HashMap<Class<*>, ServiceController<out Service>>()
    private val lastStartId = HashMap<Class<*>, Int>()
    private var startId = 0

    /** The interface settings of the latest establish(), or null before one. */
    @Volatile var vpnConfig: VpnConfig? = null
        private set

    init {
        // Robolectric answers prepare() with a consent request unless told the consent is held.
        ShadowVpnService.setPrepareResult(null)
        // One Application per process: the view-model factory lifecycle keeps in a static would
        // hand the next test's view models the first test's Application (its files, receivers).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Likewise the update checker, which holds the first Application and its last check time.
        AppUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The system gives every install its ANDROID_ID, which the trial key derives from.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3f2a9c1b7d4e6a05")
        val tun = File(app.cacheDir, "tun").apply { writeText("") }
        val vpn = Proxy.newProxyInstance(IVpnManager::class.java.classLoader, arrayOf(IVpnManager::class.java)) { _, m, args ->
            if (m.name == "establishVpn") {
                vpnConfig = args[0] as VpnConfig
                ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
            } else {
                null
            }
        } as IInterface
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager::class.java, vpn)
    }

    /** Delivers every service intent sent so far, then lets the main looper run what they posted. */
    fun deliverServiceIntents() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            running[cls]?.let { old ->
                val shadow = shadowOf(old.get())
                if (shadow.isStoppedBySelf && shadow.stopSelfId == lastStartId[cls]) running.remove(cls)!!.destroy()
            }
            lastStartId[cls] = ++startId
            running.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
                .withIntent(intent).startCommand(0, startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds, giving the service's worker thread time to answer. */
    fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
