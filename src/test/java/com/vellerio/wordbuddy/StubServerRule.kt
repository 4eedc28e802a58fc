package com.vellerio.wordbuddy

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.stub.StubServer
import org.junit.rules.ExternalResource

/** Brings the stub server up before the app is created; it stays up for the whole run. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.ensureStarted()
        // Each Robolectric sandbox (one per test configuration) has its own server, but the
        // setting is one per JVM: point it at this sandbox's server again.
        System.setProperty(WordBuddyApi.SERVER_PROPERTY, server.baseUrl)
        // Robolectric makes a new Application for every test, but lifecycle keeps the first one in
        // a static factory, which would hand it to every later view model.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Makes a new user on the server and saves its session on the device, as a finished sign-in
     * does; call it before the activity starts for the app to open signed in.
     */
    fun signIn(nickname: String = "测试用户"): UserSession {
        val user = synchronized(server.state) { server.state.createUser(nickname, "138" + (10000000..99999999).random()) }
        val token = synchronized(server.state) { server.state.issueToken(user) }
        val session = UserSession(userId = user.id, token = token, phone = user.phone, nickname = user.nickname)
        SessionStore(ApplicationProvider.getApplicationContext()).save(session)
        return session
    }
}
