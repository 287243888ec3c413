package com.example.falalapp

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
