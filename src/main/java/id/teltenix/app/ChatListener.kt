/*
 * Watches status bar notifications from the WhatsApp package. It turns each one into an Incoming
 * that holds a MessageId plus the reply action and its free-form RemoteInput, and reports it to
 * VoiceService as new or removed. The companion field connected holds the bound listener so other
 * code can call submit. It is set on connect and cleared on disconnect or destroy. Before sending,
 * submit fetches the live notification by key and parses it again, and refuses to send unless the
 * new id equals the one the caller expected.
 */
package id.teltenix.app

import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** Reads WhatsApp notifications and replies through their own reply actions. */
class ChatListener : NotificationListenerService() {
    override fun onListenerConnected() { connected = this; VoiceService.refreshUi() }
    override fun onListenerDisconnected() { connected = null; VoiceService.instance?.accessLost(); VoiceService.refreshUi() }
    /**
     * The disconnect path runs only if this instance is still the registered one, so a newer
     * listener stays in place.
     */
    override fun onDestroy() { if (connected == this) onListenerDisconnected(); super.onDestroy() }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val service = VoiceService.instance ?: return
        if (sbn.packageName != WHATSAPP) return
        val item = parse(sbn)
        // A WhatsApp notification that no longer parses, such as a summary or one without a usable
        // reply action or text, is passed to removed by its key instead of being ignored.
        if (item == null) service.removed(sbn.key) else service.incoming(item.id)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.packageName == WHATSAPP) VoiceService.instance?.removed(sbn.key)
    }

    internal fun submit(expected: MessageId, words: String): String {
        try {
            // Fetching by key and parsing again means any change in the parsed id aborts the reply
            // instead of sending to the wrong message.
            val live = getActiveNotifications(arrayOf(expected.key)).firstOrNull()?.let(::parse)
            if (live == null || live.id != expected) return "Pesan berubah atau notifikasinya sudah ditutup. Balasan dibatalkan."
            val locked = getSystemService(KeyguardManager::class.java).isDeviceLocked
            if (locked) {
                // On a locked device the reply is refused in three cases: the action demands
                // authentication (checkable only from Android S), device policy disables remote
                // input on the keyguard, or the secure setting is not 1, where a missing setting
                // counts as 0.
                val authRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    live.action.isAuthenticationRequired
                val keyguardDisabled = getSystemService(DevicePolicyManager::class.java)
                    .getKeyguardDisabledFeatures(null) and DevicePolicyManager.KEYGUARD_DISABLE_REMOTE_INPUT != 0
                val remoteAllowed = Settings.Secure.getInt(
                    contentResolver,
                    "lock_screen_allow_remote_input",
                    0,
                ) == 1
                if (authRequired || keyguardDisabled || !remoteAllowed) {
                    return "Buka kunci HP lalu balas dari notifikasi WhatsApp. Pesan belum dikirim."
                }
            }
            val intent = Intent()
            // The words are stored under the input's result key in an otherwise empty intent,
            // which is filled into the action's PendingIntent when it is sent.
            RemoteInput.addResultsToIntent(arrayOf(live.input), intent, Bundle().apply {
                putCharSequence(live.input.resultKey, words)
            })
            RemoteInput.setResultsSource(intent, RemoteInput.SOURCE_FREE_FORM_INPUT)
            live.action.actionIntent.send(this, 0, intent)
            return "Balasan diteruskan ke WhatsApp."
        } catch (e: PendingIntent.CanceledException) {
            return "Tombol balas sudah kedaluwarsa."
        } catch (e: SecurityException) {
            return "Android menolak balasan. Periksa akses notifikasi dan kunci layar."
        }
    }

    private fun parse(sbn: StatusBarNotification): Incoming? {
        val n = sbn.notification
        // Group summaries are skipped because they bundle several chats rather than one replyable
        // message.
        if (sbn.packageName != WHATSAPP || n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
        // Candidates are actions created by WhatsApp that have a free-form input. A REPLY-marked
        // candidate wins. Otherwise exactly one unmarked candidate is accepted, and zero or
        // several give null.
        val action = n.actions.orEmpty().filter {
            it.actionIntent?.creatorPackage == WHATSAPP &&
                it.remoteInputs.orEmpty().any { input -> input.allowFreeFormInput }
        }.let { candidates ->
            candidates.firstOrNull { it.semanticAction == Notification.Action.SEMANTIC_ACTION_REPLY }
                ?: candidates.filter { it.semanticAction == Notification.Action.SEMANTIC_ACTION_NONE }
                    .singleOrNull()
        } ?: return null
        val input = action.remoteInputs.first { it.allowFreeFormInput }
        // If the rebuilt style is not MessagingStyle, recent stays null and the title and
        // EXTRA_TEXT are used instead.
        val style = Notification.Builder.recoverBuilder(this, n).style as? Notification.MessagingStyle
        val recent = style?.messages?.lastOrNull()
        // In MessagingStyle a null sender marks a message from the device user, so such
        // notifications are not offered for reply.
        if (recent != null && recent.senderPerson == null) return null
        val sender = recent?.senderPerson?.name?.toString().orEmpty()
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // The conversation title names a group unless Android marks the chat as not being one.
        val conversation = n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
            ?.toString()
            ?.takeIf { it.isNotBlank() && n.extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, true) }
        // Example: a group titled Keluarga gives "grup Keluarga". A direct chat uses the sender's
        // name, or the title if the name is blank.
        val destination = conversation?.let { "grup $it" } ?: sender.ifBlank { title }
        val body = (recent?.text ?: n.extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        if (destination.isBlank() || body.isBlank()) return null
        val id = MessageId(
            sbn.key,
            n.shortcutId,
            destination,
            sender,
            body,
            recent?.timestamp ?: n.`when`,
        )
        return Incoming(id, action, input)
    }

    companion object {
        internal const val WHATSAPP = "com.whatsapp"
        /**
         * Written only by the lifecycle callbacks above; other code reads it to reach submit.
         */
        internal var connected: ChatListener? = null
            private set
    }
}
