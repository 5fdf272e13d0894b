/*
 * Keeps contacts and chat messages in an SQLite file at schema version 1. Contact rows come back
 * as plain maps, and chat rows as Message objects. Messages are filed by contact_id and read back
 * in time order.
 */
package com.elderex.messenger.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local store: contacts keyed by user id, and each contact's messages (texts and attachments).
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "messenger.db", null, 1) {

    /**
     * One messages row. encryptedContent is the content column as stored; attachmentData repeats
     * it for attachment rows and is null for text.
     */
    class Message(
        val encryptedContent: String,
        val senderId: String,
        val timestamp: Long,
        val messageType: String,
        val attachmentData: String?,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE contacts (id TEXT PRIMARY KEY, username TEXT NOT NULL, public_key TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE messages (id TEXT PRIMARY KEY, contact_id TEXT NOT NULL, sender_id TEXT NOT NULL, " +
                "content TEXT NOT NULL, timestamp INTEGER NOT NULL, type TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun saveContact(id: String, username: String, publicKey: String) {
        val values = ContentValues().apply {
            put("id", id)
            put("username", username)
            put("public_key", publicKey)
        }
        // Replace on conflict makes saving an existing id overwrite its name and key.
        writableDatabase.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteContact(id: String) {
        // Only the contact row goes; messages with that contact_id stay in the table.
        writableDatabase.delete("contacts", "id = ?", arrayOf(id))
    }

    fun listContacts(): List<Map<String, String>> =
        readableDatabase.rawQuery("SELECT id, username, public_key FROM contacts ORDER BY username", null).use { c ->
            List(c.count) {
                // The cursor starts before the first row, so each element advances it once; rows
                // come sorted by username.
                c.moveToNext()
                mapOf("id" to c.getString(0), "username" to c.getString(1), "public_key" to c.getString(2))
            }
        }

    fun saveMessage(id: String, contactId: String, senderId: String, content: String, isAttachment: Boolean) {
        val values = ContentValues().apply {
            put("id", id)
            put("contact_id", contactId)
            put("sender_id", senderId)
            put("content", content)
            put("timestamp", System.currentTimeMillis())
            put("type", if (isAttachment) "attachment" else "text")
        }
        // Throws on a duplicate id instead of replacing the message.
        writableDatabase.insertOrThrow("messages", null, values)
    }

    fun getMessages(contactId: String): List<Message> =
        readableDatabase.rawQuery(
            "SELECT content, sender_id, timestamp, type FROM messages WHERE contact_id = ? ORDER BY timestamp, rowid",
            arrayOf(contactId),
        ).use { c ->
            List(c.count) {
                c.moveToNext()
                val type = c.getString(3)
                // attachmentData is the content itself when type is "attachment".
                Message(c.getString(0), c.getString(1), c.getLong(2), type, c.getString(0).takeIf { type == "attachment" })
            }
        }
}
