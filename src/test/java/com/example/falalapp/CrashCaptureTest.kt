/*
 * Checks that the uncaught-exception handler present after startup writes the crash's stack trace
 * to the falala_crash preferences under last_crash, and that the next onCreate logs it under the
 * FalalaApp tag and removes it.
 */
package com.example.falalapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
    @Test
    fun crashIsStoredAndTheNextStartLogsItOnce() {
        val app = ApplicationProvider.getApplicationContext<FalalaApp>()
        val prefs = app.getSharedPreferences("falala_crash", Context.MODE_PRIVATE)
        // FalalaApp.onCreate installed this handler; the platform's, chained after it, may rethrow
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        try {
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } catch (_: Throwable) {
        }
        // The stored text is the exception's toString followed by its stack frames in the standard
        // format, one tab-indented at-line each.
        assertTrue(prefs.getString("last_crash", null)!!.startsWith("java.lang.IllegalStateException: boom\n\tat "))
        // the next start reads the stored trace into the log and clears it
        app.onCreate()
        // A second onCreate can install a handler again, so the one captured above is put back as
        // the process default.
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertNull(prefs.getString("last_crash", null))
        assertTrue(ShadowLog.getLogsForTag("FalalaApp").any { it.msg.contains("IllegalStateException: boom") })
    }
}
