package com.ty.safepolice

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.ty.safepolice.stubserver.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Runs the app as a user would under Robolectric: the stand-in server, the api setting, permissions, a device location. */
object AppRun {
    lateinit var server: StubServer

    fun begin(): Application {
        server = StubServer.start(0)
        System.setProperty("safepolice.api", server.baseUrl())
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.9087; longitude = 116.3975; time = System.currentTimeMillis()
        }
        val lm = app.getSystemService(Application.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(fix)
        return app
    }

    fun end() {
        server.stop()
        System.clearProperty("safepolice.api")
    }

    /** Runs the main looper while background work (HTTP on OkHttp threads) finishes, until [done] or the time is up. */
    fun settle(millis: Long = 3000, done: () -> Boolean = { false }) {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup()

    /** The next activity the app started, built and shown, or null. */
    fun follow(): ActivityController<out Activity>? {
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, next).setup()
    }

    /** Saves what [activity] shows as target/screens/[name].png. */
    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
