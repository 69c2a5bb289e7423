package com.ty.safepolice

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ty.safepolice.base.ActivityStack
import com.ty.safepolice.base.MyApplication
import com.ty.safepolice.base.PreferenceStore
import com.ty.safepolice.stubserver.StubServer
import com.sun.net.httpserver.HttpServer
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device's geocoder (Robolectric's answers nothing): [address] for any place, none while it is null. */
@Implements(Geocoder::class)
class DevicePlace {
    companion object { const val PLACE = "北京市东城区东长安街"; var address: String? = PLACE }

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
        address?.let { listOf(Address(Locale.CHINA).apply { setAddressLine(0, it) }) } ?: emptyList()
}

/** Runs the app as a user would under Robolectric: the stand-in server, the api setting, permissions, a device location. */
object AppRun {
    lateinit var server: StubServer
    private var emptyServer: HttpServer? = null
    /** What crashed on a background thread (the app's CrashHandler would end the JVM). */
    val crashes = java.util.Collections.synchronizedList(ArrayList<Throwable>())

    fun begin(): Application {
        server = StubServer.start(0)
        System.setProperty("safepolice.api", server.baseUrl())
        val app = RuntimeEnvironment.getApplication()
        crashes.clear()
        DevicePlace.address = DevicePlace.PLACE
        System.setProperty("robolectric.bindRealServices", "true") // bindService reaches the app's own services
        MyApplication.loginData = null
        ActivityStack.getInstance().finishAll()
        PreferenceStore.getInstance(app).clear()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace(); crashes.add(e) }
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

    /** Calls the stand-in server directly (a test's own set-up, not the app's path); answers the JSON object. */
    fun api(path: String, vararg fields: Pair<String, String>, files: Map<String, String> = emptyMap()): JsonObject {
        val body = if (files.isEmpty()) FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        else MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { addFormDataPart(it.first, it.second) }
            files.forEach { (name, text) -> addFormDataPart(name, "$name.jpg", RequestBody.create(null, text.toByteArray())) }
        }.build()
        val request = Request.Builder().url(server.baseUrl() + "/security-api/" + path).post(body).build()
        OkHttpClient().newCall(request).execute().use { return JsonParser().parse(it.body()!!.string()).asJsonObject }
    }

    /**
     * A user who signed up with [mobile] on the server; with [safe] the four items of the safety level are set (score 100).
     * The token is stored as LoginActivity stores it, so the app's start restores the profile (passport/search.json).
     */
    fun signIn(mobile: String = "13800000001", safe: Boolean = false): String {
        val code = api("passport/sendCode.json", "mobile" to mobile, "type" to "1")["data"].asString
        val token = api("passport/login.json", "mobile" to mobile, "code" to code)
            .getAsJsonObject("data").getAsJsonObject("user")["token"].asString
        if (safe) {
            api("user/saveSecurityPassword.json", "token" to token, "password" to "1234")
            api("user/addContact.json", "token" to token, "name" to "张三", "mobile" to "13900000009")
            api("user/saveUserInfo.json", "token" to token, "stature" to "175", "weight" to "65")
            api("user/realNameAuth.json", "token" to token, "name" to "李四", "idNumber" to "110101199001011234",
                files = mapOf("idCard" to "card", "face" to "face"))
        }
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).uid = token
        return token
    }

    fun end() {
        settle(300) // requests still under way answer within the test
        System.clearProperty("robolectric.bindRealServices")
        server.stop()
        emptyServer?.stop(0)
        emptyServer = null
        System.clearProperty("safepolice.api")
        if (crashes.isNotEmpty()) throw AssertionError("crashed on a background thread", crashes[0])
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

    /** From now on the app reaches a server that answers every request with an empty body. */
    fun emptyAnswers() {
        emptyServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        System.setProperty("safepolice.api", "http://127.0.0.1:${emptyServer!!.address.port}")
    }

    /** Answers [activity]'s last permission request as the system does: each as it is granted or denied. */
    fun <T : Activity> answer(activity: T): T {
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray())
        return activity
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
