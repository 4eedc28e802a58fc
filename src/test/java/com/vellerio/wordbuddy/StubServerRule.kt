package com.vellerio.wordbuddy

import com.vellerio.wordbuddy.stub.StubServer
import org.junit.rules.ExternalResource

/** Brings the stub server up before the app is created; it stays up for the whole run. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.ensureStarted()
    }
}
