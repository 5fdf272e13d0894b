package com.elderex.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt {
    /** AddContactButton's content: the button's word. */
    val lambda_9: @Composable RowScope.() -> Unit = { Text("Add") }
}
