package com.example.falalapp

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.falalapp.stubs.BackendServer

/**
 * The backend replacement from stubs/, one for the whole test run, on the port that the build
 * reserved and handed to ApiClient as "falala.baseUrl".
 */
object TestBackend {
    val server: BackendServer by lazy { BackendServer.start(Integer.getInteger("falala.backendPort", 0)) }
}

/**
 * What the manifest's start-up providers do on a device (Robolectric runs none of them):
 * WorkManager's initializer, here with the test driver.
 */
fun startupProviders(ctx: android.content.Context) =
    androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(
        ctx, androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).build())

/** Waits until a node shows [text] (a part of it, unless [substring] is false). */
fun ComposeTestRule.shows(text: String, substring: Boolean = true) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}
