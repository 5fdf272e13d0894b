package com.elderex.messenger

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class AttachmentPickerAction(private val attachmentPickerLauncher: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {

    override fun invoke() {
        // The any-type MIME filter lets the picker offer every file type.
        attachmentPickerLauncher.launch("*/*")
    }
}
