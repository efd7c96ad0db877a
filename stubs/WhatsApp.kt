// A plain stand-in for the WhatsApp app, compiled with the tests; not WhatsApp's code. It posts a
// chat's notification into a ChatListener the way Android delivers it, and keeps each text that
// comes back through the chat's own reply action.
package com.whatsapp

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.service.notification.StatusBarNotification
import id.teltenix.app.ChatListener
import org.robolectric.Shadows.shadowOf

class WhatsApp(private val context: Context) {
    /** Each reply received, as chat to text, in the order they came. */
    val replies = mutableListOf<Pair<String, String>>()
    private var listener: ChatListener? = null

    init {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY) ?: return
                val chat = intent.getStringExtra(CHAT)!!
                replies += chat to text.toString()
                // As the chat app does, the chat's notification now ends with the user's own reply.
                listener?.let { post(it, chat, null, text.toString()) }
            }
        }, IntentFilter(REPLY), Context.RECEIVER_EXPORTED)
    }

    /** The chat's reply action; a notification carries one, tagged REPLY. */
    fun reply(chat: String, semantic: Int = Notification.Action.SEMANTIC_ACTION_REPLY): Notification.Action {
        val intent = Intent(REPLY).setPackage(context.packageName).putExtra(CHAT, chat)
        val send = PendingIntent.getBroadcast(context, chat.hashCode(), intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        shadowOf(send).setCreatorPackage(PACKAGE)
        return Notification.Action.Builder(null, "Balas", send).setSemanticAction(semantic)
            .addRemoteInput(RemoteInput.Builder(KEY).setLabel("Balas").build()).build()
    }

    /**
     * Posts the chat's latest message, replacing the chat's earlier notification. A null sender is
     * the user's own message; a group is titled with the chat's name.
     */
    fun post(
        listener: ChatListener, chat: String, sender: String?, text: String, group: Boolean = false,
        time: Long = System.currentTimeMillis(), edit: (Notification.Builder) -> Unit = {},
    ): StatusBarNotification {
        val style = Notification.MessagingStyle(Person.Builder().setName("Saya").build())
            .addMessage(text, time, sender?.let { Person.Builder().setName(it).build() })
        if (group) style.setConversationTitle(chat).setGroupConversation(true)
        val builder = Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.sym_action_chat)
            .setShortcutId(chat).setStyle(style).addAction(reply(chat))
        edit(builder)
        val sbn = StatusBarNotification(PACKAGE, PACKAGE, chat.hashCode(), null, 0, 0, builder.build(), Process.myUserHandle(), null, time)
        this.listener = listener
        listener.cancelNotification(sbn.key)
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        return sbn
    }

    /** Takes the chat's notification away, as when it is read in WhatsApp or dismissed. */
    fun remove(listener: ChatListener, sbn: StatusBarNotification) {
        listener.cancelNotification(sbn.key)
        listener.onNotificationRemoved(sbn)
    }

    private companion object {
        const val PACKAGE = "com.whatsapp"
        const val REPLY = "com.whatsapp.REPLY"
        const val CHAT = "chat"
        const val KEY = "reply_text"
    }
}
