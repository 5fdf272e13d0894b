/*
 * Drives the real MainActivity under Robolectric and Compose UI testing against an in-process
 * RelayServer on a free port. A java-websocket client plays a second user, "Peer". Frames the
 * server receives land in atServer, frames relayed to Peer land in atPeer, and next pulls typed
 * frames from either queue. Each test calls start first, which points the app at the server and
 * registers Peer. rtc plays Peer's side of a call by sending its signaling through the relay as
 * "peer".
 */
package com.elderex.messenger

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.elderex.messenger.crypto.CryptoHelper
import com.elderex.messenger.db.DatabaseHelper
import com.elderex.messenger.network.WebRTCManager
import java.io.File
import java.net.URI
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.webrtc.SessionDescription
import relay.RelayServer

/** Each job through MainActivity, against the relay server with a second party, "Peer", on it. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class AppTest {
    private val atServer = LinkedBlockingQueue<JSONObject>()
    private val server = object : RelayServer(0) {
        override fun onMessage(conn: WebSocket, message: String) {
            // Recorded before relaying, so the queue sees every frame in arrival order.
            atServer.add(JSONObject(message))
            super.onMessage(conn, message)
        }
    }.apply { start(); while (port <= 0) Thread.sleep(10) }
    private val atPeer = LinkedBlockingQueue<JSONObject>()
    private val peerKeys = KeyPairGenerator.getInstance("EC").genKeyPair()
    private val peer = object : WebSocketClient(URI("ws://127.0.0.1:${server.port}")) {
        override fun onMessage(message: String) { atPeer.add(JSONObject(message)) }
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}
    }
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    private lateinit var app: MainActivity
    /**
     * Lazy because it needs app, which exists only after start.
     */
    private val rtc by lazy { WebRTCManager(app, { peerSends("signaling", it) }, {}) }

    @After
    fun stop() {
        // Activities are destroyed before the peer and the server shut down.
        controllers.forEach { it.destroy() }
        peer.close()
        server.stop()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()

    /** Starts the app once Peer is registered, and waits until Peer shows as a contact. */
    private fun ComposeUiTest.start(microphone: Boolean = true) {
        val application = RuntimeEnvironment.getApplication()
        if (microphone) shadowOf(application).grantPermissions(RECORD_AUDIO)
        // commit writes synchronously, so onCreate already sees the test server's URL.
        application.getSharedPreferences(MainActivity.PREFS, 0).edit().putString("server_url", "ws://127.0.0.1:${server.port}").commit()
        peer.connectBlocking()
        val me = JSONObject().put("id", "peer").put("username", "Peer").put("publicKey", CryptoHelper.encodePublicKey(peerKeys.public))
        // Peer registers before the app launches, so the server's user list for the app already
        // contains it.
        peer.send(JSONObject().put("type", "register").put("payload", me).toString())
        app = launch()
        setContent { app.content!!() }
        shows("Peer")
    }

    /**
     * Builds the frame shape handleIncomingServerMessage reads: a type, senderId "peer" and a
     * payload.
     */
    private fun peerSends(type: String, payload: JSONObject) =
        peer.send(JSONObject().put("type", type).put("senderId", "peer").put("recipientId", app.myUserId).put("payload", payload).toString())

    private fun peerChats(text: String) {
        // Peer derives the key from its private key and the app's public key. The payload carries
        // Peer's public key, so the app derives the same key on its side.
        val key = CryptoHelper.deriveSharedKey(peerKeys.private, app.myPublicKey!!)
        peerSends("chat_message", JSONObject().put("data", CryptoHelper.encrypt(text, key)).put("publicKey", CryptoHelper.encodePublicKey(peerKeys.public)))
    }

    /**
     * Idling the main looper on each check runs work posted with runOnUiThread; a condition not
     * met within 10 seconds fails the test.
     */
    private fun ComposeUiTest.until(condition: () -> Boolean) =
        waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Editable nodes are excluded, so text typed into a field does not count as shown.
     */
    private fun ComposeUiTest.shows(text: String) =
        until { onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    /** The next frame of that type (or signaling payload type) that reached the queue. */
    private fun ComposeUiTest.next(queue: LinkedBlockingQueue<JSONObject>, type: String): JSONObject {
        var frame: JSONObject? = null
        until {
            // Frames of other types are polled and dropped, so a later next call cannot see them.
            frame = queue.poll()?.takeIf { it.getString("type") == type || it.optJSONObject("payload")?.optString("type") == type }
            frame != null
        }
        return frame!!
    }

    private fun SessionDescription.Type.from(frame: JSONObject) = SessionDescription(this, frame.getJSONObject("payload").getString("sdp"))

    @Test
    fun startRegistersAKeptIdentity() = runComposeUiTest {
        start()
        var register: JSONObject
        // Peer's own register frame also reaches the server, so frames are read until one carries
        // another id.
        do register = next(atServer, "register").getJSONObject("payload") while (register.getString("id") == "peer")
        assertEquals(app.myUserId, register.getString("id"))
        assertEquals(app.myUsername, register.getString("username"))
        assertEquals(CryptoHelper.encodePublicKey(app.myPublicKey!!), register.getString("publicKey"))
        assertEquals("Connected to server", ShadowToast.getTextOfLatestToast())
        // A second launch reads the same preferences and so gets the same id and private key.
        val again = launch()
        assertEquals(app.myUserId, again.myUserId)
        assertEquals(app.myPrivateKey, again.myPrivateKey)
    }

    @Test
    fun homeShowsStoredAndServerContacts() = runComposeUiTest {
        // Saved straight into the database before launch, so it must appear without help from the
        // server.
        DatabaseHelper(RuntimeEnvironment.getApplication()).saveContact("old", "Stored", "key")
        start()
        shows("Stored")
        next(atServer, "get_users")
    }

    @Test
    fun ownIdAndKeyAreReadOnly() = runComposeUiTest {
        start()
        onNodeWithText(app.myUserId).assert(!hasSetTextAction())
        onNodeWithText(CryptoHelper.encodePublicKey(app.myPublicKey!!)).assert(!hasSetTextAction())
    }

    @Test
    fun tabsSwitchAndOnlyTheFirstHasTheAddButton() = runComposeUiTest {
        start()
        onNodeWithText("Чаты").performClick().assertIsSelected()
        onNodeWithText("+").assertDoesNotExist()
        // Of the two tabs, only the one selected here shows the + button.
        onNodeWithText("Контакты").performClick().assertIsSelected()
        onNodeWithText("+").assertExists()
    }

    @Test
    fun addContactNeedsEveryFieldAndCancelCloses() = runComposeUiTest {
        start()
        onNodeWithText("+").performClick()
        onNodeWithText("Username").performTextInput("Bob")
        onNodeWithText("User ID").performTextInput("bob")
        // The key field is still empty, so this Add must save nothing, as checked two lines below.
        onNodeWithText("Add").performClick()
        onNodeWithText("Public key").performTextInput("bob-key")
        assertTrue(app.dbHelper.listContacts().none { it["id"] == "bob" })
        onNodeWithText("Add").performClick()
        shows("Bob")
        assertEquals("bob-key", app.dbHelper.listContacts().single { it["id"] == "bob" }["public_key"])
        onNodeWithText("+").performClick()
        onNodeWithText("Cancel").performClick()
        onNodeWithText("Username").assertDoesNotExist()
    }

    @Test
    fun deleteContact() = runComposeUiTest {
        start()
        // Peer is the only contact, so there is a single Delete icon.
        onNodeWithContentDescription("Delete").performClick()
        until { app.dbHelper.listContacts().isEmpty() }
        until { onAllNodes(hasText("Peer")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun openChatAndReturnHome() = runComposeUiTest {
        start()
        onNodeWithText("Peer").performClick()
        onNodeWithContentDescription("Attach").assertExists()
        assertEquals("peer", app.currentlyViewedChatId)
        onNodeWithContentDescription("Back").performClick()
        onNodeWithText("+").assertExists()
        // Going back must clear currentlyViewedChatId, which held the contact's id while the chat
        // was open.
        assertNull(app.currentlyViewedChatId)
    }

    @Test
    fun sendTextThePeerDecrypts() = runComposeUiTest {
        start()
        onNodeWithText("Peer").performClick()
        // A blank message must not be sent: the first chat_message Peer receives has to decrypt to
        // "hello".
        onNode(hasSetTextAction()).performTextInput("  ")
        onNodeWithContentDescription("Send").performClick()
        onNode(hasSetTextAction()).performTextInput("hello")
        onNodeWithContentDescription("Send").performClick()
        val sent = next(atPeer, "chat_message").getJSONObject("payload").toString()
        assertEquals("hello", MessageDecryptor.decryptMessage(sent, peerKeys.private))
        shows("hello")
        // After sending, the input field no longer holds the text.
        onNode(hasSetTextAction()).assert(!hasText("hello", substring = true))
    }

    @Test
    fun receiveTextInChatOrAsToast() = runComposeUiTest {
        start()
        onNodeWithText("Peer").performClick()
        peerChats("hi there")
        shows("hi there")
        // The one toast is "Connected to server"; no "New message" toast appears while this chat
        // is open.
        assertEquals(1, ShadowToast.shownToastCount())
        onNodeWithContentDescription("Back").performClick()
        peerChats("again")
        until { ShadowToast.getTextOfLatestToast() == "New message" }
    }

    @Test
    fun sendFileThroughPicker() = runComposeUiTest {
        start()
        onNodeWithText("Peer").performClick()
        onNodeWithContentDescription("Attach").performClick()
        val file = File(app.cacheDir, "notes.txt").apply { writeText("file body") }
        val pick = shadowOf(app).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Feeds the picker a file Uri as if the user had chosen notes.txt.
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shows("notes.txt")
        // A 9-byte file is expected to show as "0 KB".
        shows("0 KB")
        val sent = next(atPeer, "chat_message").getJSONObject("payload").toString()
        val attachment = JSONObject(MessageDecryptor.decryptMessage(sent, peerKeys.private))
        assertEquals("notes.txt", attachment.getString("name"))
        assertEquals("file body", String(Base64.getDecoder().decode(attachment.getString("data"))))
    }

    @Test
    fun openReceivedFile() = runComposeUiTest {
        start()
        onNodeWithText("Peer").performClick()
        val data = Base64.getEncoder().encodeToString("%PDF".toByteArray())
        // The attachment JSON starts with "type", so it matches ATTACHMENT_PREFIX and is stored as
        // an attachment.
        peerChats(JSONObject().put("type", "attachment").put("name", "report.pdf").put("size", 4).put("data", data).toString())
        shows("report.pdf")
        onNodeWithText("Open").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is written into cacheDir and shared through the FileProvider's cache path.
        assertEquals("content://com.elderex.messenger.fileprovider/cache/report.pdf", view.data.toString())
        assertEquals("%PDF", File(app.cacheDir, "report.pdf").readText())
    }

    /**
     * Calls from the Home contact card, the only Call node there. Peer answers through rtc, and
     * the app must reach "Connected".
     */
    private fun ComposeUiTest.callPeerFromContactCard() {
        onNodeWithContentDescription("Call").performClick()
        shows("Calling...")
        rtc.handleIncomingOffer(SessionDescription.Type.OFFER.from(next(atPeer, "offer")), app.myUserId)
        shows("Connected")
    }

    @Test
    fun startCall() = runComposeUiTest {
        start()
        callPeerFromContactCard()
    }

    @Test
    fun answerCall() = runComposeUiTest {
        start()
        // Peer offers a call, and the relayed offer puts the app on the call screen.
        rtc.startCall(app.myUserId)
        shows("Incoming call...")
        onNodeWithText("Connect").performClick()
        // Connect makes the app send an answer, which Peer applies to finish the setup.
        rtc.handleAnswer(SessionDescription.Type.ANSWER.from(next(atPeer, "answer")))
        shows("Connected")
    }

    @Test
    fun endCallFromEitherSide() = runComposeUiTest {
        start()
        callPeerFromContactCard()
        onNodeWithText("End").performClick()
        // Ending locally must send hangup to Peer and return to Home.
        next(atPeer, "hangup")
        onNodeWithText("+").assertExists()
        callPeerFromContactCard()
        // Peer hanging up sends hangup through the relay, which must take the app back to Home.
        rtc.endCall()
        until { app.currentScreen.value == MainActivity.Screen.Home }
    }

    @Test
    fun callsNeedTheMicrophone() = runComposeUiTest {
        start(microphone = false)
        onNodeWithText("Peer").performClick()
        onNodeWithContentDescription("Call").performClick()
        // Without the permission, Call only requests RECORD_AUDIO, and the chat screen stays.
        assertEquals(RECORD_AUDIO, shadowOf(app).lastRequestedPermission.requestedPermissions.single())
        assertEquals(MainActivity.Screen.Chat, app.currentScreen.value)
        rtc.startCall(app.myUserId)
        shows("Incoming call...")
        onNodeWithText("Connect").performClick()
        // Connect without the permission shows a toast and leaves the call pending.
        assertEquals("Brak uprawnień do mikrofonu", ShadowToast.getTextOfLatestToast())
        assertEquals("Incoming call...", app.callStatus.value)
    }

    @Test
    fun reconnectsThreeSecondsAfterLosingTheServer() = runComposeUiTest {
        start()
        atServer.clear()
        val lostAt = System.currentTimeMillis()
        // Closing every server-side connection cuts the app off. It must toast, wait at least 3
        // seconds and register again.
        server.connections.forEach { it.close() }
        until { ShadowToast.getTextOfLatestToast() == "Connection lost. Reconnecting..." }
        next(atServer, "register")
        assertTrue(System.currentTimeMillis() - lostAt >= 3000)
    }
}
