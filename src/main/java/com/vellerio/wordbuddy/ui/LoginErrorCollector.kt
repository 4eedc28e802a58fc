/*
 * Collects login error messages from a flow. For each message it shows a long toast and raises the
 * sign-in flag. It also resets the main UI to the Home tab with no overlay. The collector only
 * writes the Compose states it is given and never reads them.
 */
package com.vellerio.wordbuddy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.ui.components.MainTab
import kotlinx.coroutines.flow.FlowCollector

/** Shows a login error and returns to the sign-in screen. */
internal class LoginErrorCollector(
    private val context: Context,
    private val showLogin: MutableState<Boolean>,
    private val loginHint: MutableState<String>,
    private val tab: MutableState<MainTab>,
    private val overlay: MutableState<Overlay>,
    private val showAppSettings: MutableState<Boolean>,
    private val showAccountProfile: MutableState<Boolean>,
    private val showShortsLookup: MutableState<Boolean>,
    private val showTools: MutableState<Boolean>,
    private val showDouyinTool: MutableState<Boolean>,
    private val showKuaishouTool: MutableState<Boolean>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
        showLogin.value = true
        // The same message becomes the sign-in hint, so it is still available after the toast has
        // gone.
        loginHint.value = value
        tab.value = MainTab.Home
        overlay.value = Overlay.None
        // Every panel flag is cleared, so the sign-in flag is the only visibility state this
        // collector leaves set.
        showAppSettings.value = false
        showAccountProfile.value = false
        showShortsLookup.value = false
        showTools.value = false
        showDouyinTool.value = false
        showKuaishouTool.value = false
    }

}
