package com.example.falalapp

import com.example.falalapp.stubs.BackendServer

/**
 * The backend replacement from stubs/, one for the whole test run, on the port that the build
 * reserved and handed to ApiClient as "falala.baseUrl".
 */
object TestBackend {
    val server: BackendServer by lazy { BackendServer.start(Integer.getInteger("falala.backendPort", 0)) }
}
