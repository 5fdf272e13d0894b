/*
 * Draws the app's three screens and its theme with Compose, taking the activity as the single
 * source of state. Navigation is done by writing activity.currentScreen. The chat target is chosen
 * by writing activeChatId, activeChatUsername and currentlyViewedChatId before the switch. Home
 * and chat each register a callback in activity.messageListeners while shown, so server frames
 * reload their lists. Calls go through action objects built from the activity's call state.
 */
package com.elderex.messenger

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.elderex.messenger.crypto.CryptoHelper
import com.elderex.messenger.db.DatabaseHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Looks up a color resource through the activity and wraps it as a Compose Color.
 */
private fun MainActivity.color(id: Int) = Color(getColor(id))

@Composable
internal fun AppTheme(activity: MainActivity, content: @Composable () -> Unit) {
    // Always the dark scheme built from resources, whatever the system setting.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = activity.color(R.color.primary_dark),
            onPrimary = activity.color(R.color.on_primary_dark),
            secondary = activity.color(R.color.secondary_dark),
            background = activity.color(R.color.background_dark),
            onBackground = activity.color(R.color.on_background_dark),
            surface = activity.color(R.color.surface_dark),
            onSurface = activity.color(R.color.on_surface_dark),
        ),
        content = content,
    )
}

@Composable
internal fun HomeScreen(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    // Remembered state lives only while HomeScreen is on screen; leaving for chat or call throws
    // it away, and it is rebuilt on return.
    val contacts = remember { mutableStateOf(listOf<Map<String, String>>()) }
    val tabIndex = remember { mutableStateOf(0) }
    val showAddContact = remember { mutableStateOf(false) }
    val newUsername = remember { mutableStateOf("") }
    val newId = remember { mutableStateOf("") }
    val newKey = remember { mutableStateOf("") }
    // Keyed on Unit, so it runs each time HomeScreen enters composition, including after coming
    // back from another screen.
    LaunchedEffect(Unit) { loadHomeScreen(activity.wsClient, scope, activity.dbHelper, contacts) }
    // The listener is registered for as long as this screen is shown, so server frames such as a
    // new user list refresh the contacts.
    DisposableEffect(Unit) {
        val listener = HomeScreenContactsListener(scope, activity.dbHelper, contacts)
        activity.messageListeners.add(listener)
        MessageListenerDisposable(activity, listener)
    }
    // All three ids are set before the screen switch. That way ChatScreen reads the right contact
    // on its first composition, and messages from this contact raise no toast.
    val openChat = { id: String, name: String ->
        activity.activeChatId.value = id
        activity.activeChatUsername.value = name
        activity.currentlyViewedChatId = id
        activity.currentScreen.value = MainActivity.Screen.Chat
    }
    // The ids are written first because the action is given activeChatId and activeChatUsername;
    // it is built and invoked at once.
    val startCall = { id: String, name: String ->
        activity.activeChatId.value = id
        activity.activeChatUsername.value = name
        activity.startCallAction()()
    }
    Scaffold(floatingActionButton = { FabContent(tabIndex, showAddContact) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // readOnly together with an input handler that ignores changes shows the id without
            // letting it be edited.
            OutlinedTextField(activity.myUserId, IgnoreStringInput, Modifier.fillMaxWidth(), readOnly = true, label = { Text("My ID") })
            // The own key is Base64-encoded on every recomposition. myPublicKey is set in
            // onCreate, so the !! holds.
            OutlinedTextField(
                CryptoHelper.encodePublicKey(activity.myPublicKey!!), IgnoreStringInput, Modifier.fillMaxWidth(),
                readOnly = true, singleLine = true, label = { Text("My public key") },
            )
            TabRow(selectedTabIndex = tabIndex.value) { TabsContent(tabIndex) }
            // ContactListBuilder receives the contacts state together with both navigation
            // lambdas, the scope and the database used for deletes.
            LazyColumn(content = ContactListBuilder(contacts, openChat, startCall, scope, activity.dbHelper))
        }
    }
    // The dialog exists only while showAddContact is true; Cancel and outside dismissal both go
    // through DismissAddContact.
    if (showAddContact.value) {
        // AddContactButton is given all three field states, the database, the contacts list and
        // the dialog flag, and is invoked in place to emit the confirm button.
        AlertDialog(
            onDismissRequest = DismissAddContact(showAddContact),
            title = { Text("New contact") },
            text = {
                Column {
                    OutlinedTextField(newUsername.value, NewContactUsernameChanged(newUsername), label = { Text("Username") })
                    OutlinedTextField(newId.value, NewContactIdChanged(newId), label = { Text("User ID") })
                    OutlinedTextField(newKey.value, NewContactKeyChanged(newKey), label = { Text("Public key") })
                }
            },
            confirmButton = { AddContactButton(scope, newUsername, newId, newKey, activity.dbHelper, contacts, showAddContact)() },
            dismissButton = { TextButton(onClick = DismissAddContact(showAddContact)) { Text("Cancel") } },
        )
    }
}

/**
 * A fresh StartCallAction over the activity's chat and call state, shared by the home list and the
 * chat top bar.
 */
private fun MainActivity.startCallAction() =
    StartCallAction(this, activeChatId, activeChatUsername, callPeerName, callStatus, isInCall, currentScreen)

@Composable
internal fun ContactCardContent(
    contact: Map<String, String>,
    onCallStarted: (String, String) -> Unit,
    scope: CoroutineScope,
    dbHelper: DatabaseHelper,
    contactsState: MutableState<List<Map<String, String>>>,
) {
    // The username takes all free width, so the call and delete icons stay at the end.
    Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // orEmpty shows a blank name when the map has no "username".
        Text(contact["username"].orEmpty(), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        IconButton(onClick = CallStartAction(onCallStarted, contact)) { Icon(Icons.Default.Call, contentDescription = "Call") }
        IconButton(onClick = ContactDeleteAction(scope, dbHelper, contact, contactsState)) {
            Icon(Icons.Default.Delete, contentDescription = "Delete")
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreen(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf(listOf<Map<String, Any>>()) }
    val textMsg = remember { mutableStateOf("") }
    // Read once per composition. The picker callback and the listener capture this value, so a
    // picked file goes to the contact that was open when it was picked.
    val contactId = activity.activeChatId.value
    // A null Uri means the picker was cancelled, and nothing is sent. The refresh runs after
    // uploadChatAttachment returns, so the reload comes after the upload.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                uploadChatAttachment(activity, uri, activity, contactId)
                MainActivity.chatScreenRefreshMessages(scope, activity.dbHelper, contactId, messages)
            }
        }
    }
    // Keyed on contactId, so opening another chat swaps the listener. The listener is also called
    // once right away to load the stored history.
    DisposableEffect(contactId) {
        val listener = { MainActivity.chatScreenRefreshMessages(scope, activity.dbHelper, contactId, messages) }
        listener()
        activity.messageListeners.add(listener)
        MessageListenerDisposable(activity, listener)
    }
    // ChatScreenBody returns a function that is applied to the Scaffold padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(activity.activeChatUsername.value) },
                navigationIcon = {
                    IconButton(onClick = ReturnHomeAction(activity, activity.currentScreen)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = { IconButton(onClick = activity.startCallAction()) { Icon(Icons.Default.Call, contentDescription = "Call") } },
            )
        },
    ) { padding ->
        ChatScreenBody(
            messages, activity.myUserId, activity, activity, picker, textMsg, scope,
            activity.dbHelper, activity.myPrivateKey, activity.wsClient, contactId,
        )(padding)
    }
}

/**
 * Attachment bubble: the name and size strings arrive ready-made. Open hands the full attachment
 * JSON text to openAttachment, which writes the file and starts a viewer.
 */
@Composable
internal fun MessageBubbleContent(isMe: Boolean, attName: String, attSize: String, activity: MainActivity, text: String, context: Context) {
    Column(Modifier.padding(12.dp), horizontalAlignment = if (isMe) Alignment.End else Alignment.Start) {
        Text(attName, fontWeight = FontWeight.Bold)
        Text(attSize)
        TextButton(onClick = { activity.openAttachment(text, context) }) { Text("Open") }
    }
}

@Composable
internal fun MessageTextContent(text: String, isMe: Boolean) {
    // Own messages align to the end, others to the start.
    Text(text, Modifier.padding(12.dp), textAlign = if (isMe) TextAlign.End else TextAlign.Start)
}

@Composable
internal fun CallScreen(activity: MainActivity) = Surface(Modifier.fillMaxSize()) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(activity.callPeerName.value, style = MaterialTheme.typography.headlineMedium)
        Text(activity.callStatus.value)
        // Shown only for a pending incoming offer; once callStatus moves off exactly "Incoming
        // call...", the button goes away.
        if (activity.incomingOfferDescription != null && activity.callStatus.value == "Incoming call...") {
            Button(
                onClick = ConnectCallAction(activity, activity.callStatus),
                colors = ButtonDefaults.buttonColors(containerColor = activity.color(R.color.accent_green), contentColor = Color.White),
            ) { Text("Connect") }
        }
        // End is offered in every call state on this screen.
        Button(
            onClick = EndCallAction(activity, activity.isInCall, activity.currentScreen),
            colors = ButtonDefaults.buttonColors(containerColor = activity.color(R.color.accent_red), contentColor = Color.White),
        ) { Text("End") }
    }
}
