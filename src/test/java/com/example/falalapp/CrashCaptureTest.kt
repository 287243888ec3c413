package com.example.falalapp

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
    @Test
    fun crashIsStoredAndReadOnce() {
        val app = ApplicationProvider.getApplicationContext<FalalaApp>()
        // FalalaApp.onCreate installed this handler; the platform's, chained after it, may rethrow
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } catch (_: Throwable) {
        }
        val crash = FalalaApp.popLastCrash(app)
        assertTrue(crash!!.startsWith("java.lang.IllegalStateException: boom\n\tat "))
        assertNull(FalalaApp.popLastCrash(app))
    }
}
