/*
 * Starts the app as Android would and checks what startup leaves behind. AppContext holds the app,
 * and display density is scaled to a 375-unit-wide design. LifecycleHub tracks the top activity,
 * and a background coroutine puts the image disk cache under the external cache dir. The second
 * test shows that an activity listener may cancel its own handle from inside its callback.
 */
package com.evmedex.finance.view

import android.app.Activity
import androidx.lifecycle.Lifecycle
import app.context.AppContext
import app.image.ImageLoaderHolder
import app.lifecycle.LifecycleHub
import app.result.Cancelable
import com.evmedex.finance.PageDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The manifest's App, started by Robolectric as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startRunsItsSteps() {
        val app = PageDriver.startApp()
        assertSame(app, AppContext.application)
        assertEquals(App::class.java, app.javaClass)
        val metrics = app.resources.displayMetrics
        // Density equals width in pixels over 375. For example, a 720 px wide screen gives 1.92.
        assertEquals(metrics.widthPixels / 375f, metrics.density, 0.001f)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(activity, LifecycleHub.topActivity().get())

        // the image cache is set up on a background coroutine
        val images = File(app.externalCacheDir, "images")
        // The cache is configured asynchronously, so the test polls every 10 ms for up to 5 s. If
        // time runs out, the assert below reports the last directory seen.
        val deadline = System.currentTimeMillis() + 5000
        while (ImageLoaderHolder.instance.diskCache.directory != images && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(images, ImageLoaderHolder.instance.diskCache.directory)
        // 20 MiB, that is 20,971,520 bytes.
        assertEquals(20L * 1024 * 1024, ImageLoaderHolder.instance.diskCache.maxSize)
    }

    /** As the location job waits for an activity: the listener drops its own handle when one resumes. */
    @Test
    fun anActivityListenerCancelsItsOwnHandleWhenNotified() {
        PageDriver.startApp()
        // lateinit lets the lambda refer to the handle it is being assigned to. The listener only
        // runs on ON_RESUME, after the assignment.
        lateinit var handle: Cancelable
        handle = LifecycleHub.addActivityListener { _, event -> if (event == Lifecycle.Event.ON_RESUME) handle.cancel() }
        assertFalse(handle.isCancelled)
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(handle.isCancelled)
    }
}
