/*
 * The app's host here: Robolectric stands in for an Android device. StartApp runs StartScreen
 * under Robolectric's runner: the stub server comes up, WordBuddyApp and MainActivity are created
 * and resumed, and what the screen shows is written to target/start/ (screen.png, screen.txt).
 */
package com.vellerio.wordbuddy.host

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartScreen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
