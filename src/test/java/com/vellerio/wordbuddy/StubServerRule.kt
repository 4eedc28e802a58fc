package com.vellerio.wordbuddy

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.stub.StubServer
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowToast

/** Brings the stub server up before the app is created; it stays up for the whole run. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer
    private var watchdog: Thread? = null

    override fun before() {
        watchdog = watch(Thread.currentThread())
        server = StubServer.ensureStarted()
        // Each Robolectric sandbox (one per test configuration) has its own server, but the
        // setting is one per JVM: point it at this sandbox's server again.
        System.setProperty(WordBuddyApi.SERVER_PROPERTY, server.baseUrl)
        // Robolectric makes a new Application for every test, but lifecycle keeps the first one in
        // a static factory, which would hand it to every later view model.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    override fun after() {
        watchdog?.interrupt()
    }

    /**
     * A test that hangs would hold up the whole run: after [HANG_MS] this prints every thread's
     * stack (to tell where it stuck) and interrupts the test, and stops it if that is not enough,
     * so that it fails and is run again.
     */
    private fun watch(test: Thread) = thread(isDaemon = true, name = "hung test watchdog") {
        try {
            Thread.sleep(HANG_MS)
            // Straight to the process's stderr: surefire keeps the test's own output in a file.
            val err = PrintStream(FileOutputStream(FileDescriptor.err), true)
            err.println("A test has run for ${HANG_MS / 1000} s; the threads:")
            // The test's own thread comes last and longest, where a log's tail still shows it.
            Thread.getAllStackTraces().entries.sortedBy { it.key == test }.forEach { (t, stack) ->
                err.println("\"${t.name}\" ${t.state}")
                stack.take(if (t == test) 50 else 8).forEach { err.println("\tat $it") }
            }
            test.interrupt()
            Thread.sleep(20_000)
            @Suppress("DEPRECATION") test.stop()
        } catch (_: InterruptedException) {
        }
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

    /**
     * Taps [open] and then [leave] while the server holds its answers, so the page is left while
     * it loads; then lets the answers come back and gives how many toasts showed meanwhile.
     */
    fun toastsOnLeavingWhileLoading(compose: ComposeTestRule, open: SemanticsNodeInteraction, leave: SemanticsNodeInteraction): Int {
        ShadowToast.reset()
        synchronized(server.state) {
            open.performClick()
            compose.waitForIdle()
            leave.performClick()
            compose.waitForIdle()
        }
        repeat(20) { Thread.sleep(50); compose.waitForIdle() }
        return ShadowToast.shownToastCount()
    }

    private companion object {
        const val HANG_MS = 120_000L
    }
}
