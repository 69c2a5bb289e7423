package com.ty.safepolice

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (not a test; surefire runs it only when named: see README).
 * Starts the stand-in server, points the app at it, grants the permissions, launches WelcomeActivity, follows the
 * activities it starts and saves each shown screen under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppRun.begin()
        try {
            var controller: org.robolectric.android.controller.ActivityController<out android.app.Activity>? =
                AppRun.launch(WelcomeActivity::class.java)
            var n = 1
            while (controller != null && n <= 5) {
                AppRun.settle(2500)
                val activity = controller.get()
                println("screen $n: ${activity.javaClass.simpleName} -> " +
                        AppRun.screenshot(activity, "%02d-%s".format(n, activity.javaClass.simpleName)))
                controller = AppRun.follow()
                n++
            }
        } finally {
            AppRun.end()
        }
    }
}
