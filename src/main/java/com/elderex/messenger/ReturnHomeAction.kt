/*
 * Returns to Home and clears the activity's viewed chat id, so no chat counts as open.
 */
package com.elderex.messenger

import androidx.compose.runtime.MutableState

class ReturnHomeAction(private val activity: MainActivity, private val currentScreen: MutableState<MainActivity.Screen>) : () -> Unit {
    override fun invoke() {
        currentScreen.value = MainActivity.Screen.Home
        activity.currentlyViewedChatId = null
    }
}
