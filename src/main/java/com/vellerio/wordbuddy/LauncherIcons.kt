/*
 * Switches the app's launcher entry back to the default alias by toggling activity-alias
 * components through PackageManager, while keeping the running process alive.
 */
package com.vellerio.wordbuddy

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

internal object LauncherIcons {
    private const val DEFAULT = ".LauncherLevel0"
    private val retired = listOf(
        ".LauncherLevel1", ".LauncherLevel2", ".LauncherLevel3",
        ".LauncherLevel4", ".LauncherLevel5", ".LauncherLevel6", ".LauncherLevel7",
    )

    /** Disables the retired launcher aliases and enables the default one. */
    fun restoreDefault(context: Context) {
        val packageManager = context.packageManager
        val packageName = context.packageName
        // Setting a state that a component already has changes nothing, so repeated calls reach
        // the same end state.
        retired.forEach { alias ->
            packageManager.setComponentEnabledSetting(
                ComponentName(packageName, packageName + alias),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
        // This runs after the loop, so the default alias ends up enabled whatever state the
        // retired aliases were in.
        packageManager.setComponentEnabledSetting(
            ComponentName(packageName, packageName + DEFAULT),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
