/*
 * Draws three tabs that share one tabIndex state holder, so each tab reads the selected index and
 * its click writes a new one.
 */
package com.elderex.messenger

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TabsContent(tabIndex: MutableState<Int>) {
    // Each tab is selected exactly when its fixed index, 0, 1 or 2, equals tabIndex.value, so only
    // one tab shows as selected.
    Tab(
        selected = tabIndex.value == 0,
        onClick = { tabIndex.value = 0 }
    ) {
        Text("Контакты")
    }
    Tab(
        selected = tabIndex.value == 1,
        onClick = { tabIndex.value = 1 }
    ) {
        Text("Чаты")
    }
    Tab(
        selected = tabIndex.value == 2,
        onClick = { tabIndex.value = 2 }
    ) {
        Text("Звонки")
    }
}
