/*
 * Hands a chosen attachment Uri, with the context and contact id, to the activity's
 * uploadEncryptedAttachment.
 */
package com.elderex.messenger

import android.content.Context
import android.net.Uri

internal suspend fun uploadChatAttachment(
    activity: MainActivity,
    uri: Uri,
    context: Context,
    contactId: String,
) {
    activity.uploadEncryptedAttachment(uri, context, contactId)
}
