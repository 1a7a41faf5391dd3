/*
 * Gives tests under Robolectric what a device would give the app: a local HTTPS server, an APK
 * path, a launched main screen and a wait for its work. Tests that use the network call standIn
 * and install before launch, then settle after each action. install is needed in every test,
 * because Robolectric builds a fresh application each time.
 */
package com.prirerex.loc

import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket

/** What the device gives the app, done for the tests and the start under Robolectric. */
object Host {
    /** Starts the stand-in server (stubs/server) once, or reuses one already answering on 443. */
    @Synchronized
    fun standIn() {
        // Any listener on port 443 counts, so a server still running from another run is reused
        // and not started again.
        if (answers()) return
        val server = ProcessBuilder("java", "stubs/server/StandInServer.java")
            .redirectErrorStream(true).redirectOutput(File("target/standin.log")).start()
        // The child process is destroyed when this JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        // It makes 150 tries, 200 ms apart, so startup can take up to about 30 s.
        repeat(150) {
            if (answers()) return
            Thread.sleep(200)
        }
        error("the stand-in server did not start: see target/standin.log")
    }

    private fun answers() = runCatching { Socket("localhost", 443).close() }.isSuccess

    /** Android points publicSourceDir at the installed APK; here the JVM's class path holds the app. */
    fun install() {
        // If this path is null, RootHttp gives null, as RootHttpTest shows.
        RuntimeEnvironment.getApplication().applicationInfo.publicSourceDir = System.getProperty("java.class.path")
    }

    /** Launches the manifest's launcher activity. */
    fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // This throws if the launcher activity is not a MainActivity.
        val cls = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
        return Robolectric.buildActivity(cls, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
    }

    /** Lets the screen's coroutines finish and idles the main looper. */
    fun settle(activity: MainActivity, seconds: Int = 60) {
        val job = activity.scope.coroutineContext[Job]!!
        val end = System.currentTimeMillis() + seconds * 1000L
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // Only the running children of the scope's Job are waited for. Past the deadline it
            // returns without failing.
            if (job.children.none { it.isActive }) break
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        // One more idle runs the UI updates posted as the last children finished.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
