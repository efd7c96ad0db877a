/*
 * Checks the narrower rules beneath the jobs with the same Phone harness, at times posting altered
 * notifications or calling ChatListener.submit directly with no service running.
 */
package id.teltenix.app

import android.app.KeyguardManager
import android.app.Notification
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The rules the jobs rest on: which chats count, the queue, the reply check and start-up. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val phone = Phone()

    @After fun close() = phone.close()

    @Test fun chatsWithoutAUsableReplyAreSkipped() {
        phone.ready()
        val untagged = Notification.Action.SEMANTIC_ACTION_NONE
        // A group summary notification is never announced.
        phone.whatsapp.post(phone.listener, "Keluarga", "Sari", "Foto", group = true) { it.setGroup("g").setGroupSummary(true) }
        phone.whatsapp.post(phone.listener, "Ani", "Ani", "Halo") {
            // Two reply actions, neither tagged SEMANTIC_ACTION_REPLY, leave no usable reply.
            it.setActions(phone.whatsapp.reply("Ani", untagged), phone.whatsapp.reply("Ani", untagged))
        }
        // A message whose last sender is the user is not announced either.
        phone.post("Budi", sender = null, text = "Aku sudah di jalan")
        assertTrue(phone.said().isEmpty())
    }

    @Test fun theQueueDropsRepeatsKeepsUpdatesInPlaceAndForgetsRemovedChats() {
        phone.ready()
        phone.post("Budi", text = "Halo")
        phone.post("Sari", text = "Di mana?")
        val ani = phone.post("Ani", text = "Sudah sampai?")
        val dewi = phone.post("Dewi", text = "Besok libur")
        // An identical repeat of Budi's message is dropped; Sari's new text replaces hers in
        // place.
        phone.post("Budi", text = "Halo")
        phone.post("Sari", text = "Aku di depan")
        // Dewi is removed before her turn, so she is never announced. Trace: Budi asked, skip,
        // Sari asked, her newer text read, skip, Ani asked.
        phone.whatsapp.remove(phone.listener, dewi)
        listOf("lewati", "baca", "lewati").forEach(phone::hear)
        assertEquals(listOf(phone.ask("Budi"), phone.ask("Sari"), "Aku di depan. Mau balas atau lewati?", phone.ask("Ani")), phone.said())
        // Removing the notification of the chat whose turn is open cancels that turn.
        phone.whatsapp.remove(phone.listener, ani)
        phone.idle()
        assertEquals("Notifikasi sudah ditutup. Balasan dibatalkan.", VoiceService.status)
    }

    @Test fun aReplyChecksTheLiveChatAndTheLockScreen() {
        // Only the listener is bound; the service is never started.
        phone.bindListener()
        val sbn = phone.post("Budi", text = "Nanti sore jadi?")
        // The fields match what post produced: shortcut and chat Budi, time 1000.
        val id = MessageId(sbn.key, "Budi", "Budi", "Budi", "Nanti sore jadi?", 1_000L)
        val changed = "Pesan berubah atau notifikasinya sudah ditutup. Balasan dibatalkan."
        // Any one field differing from the live notification refuses the reply.
        assertEquals(changed, phone.listener.submit(id.copy(body = "Nanti pagi jadi?"), "Oke"))
        shadowOf(phone.app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        // With this setting on, a locked phone may still send.
        Settings.Secure.putInt(phone.app.contentResolver, "lock_screen_allow_remote_input", 1)
        assertEquals("Balasan diteruskan ke WhatsApp.", phone.listener.submit(id, "Oke"))
        phone.idle()
        assertEquals(listOf("Budi" to "Oke"), phone.whatsapp.replies)
        phone.whatsapp.remove(phone.listener, sbn)
        // Once the notification is gone, the same refusal follows.
        assertEquals(changed, phone.listener.submit(id, "Oke"))
    }

    @Test fun startUpEndsWithWhatIsMissing() {
        // No listener is bound and no id-ID voice is installed yet.
        phone.grant(); phone.installRecognizer(); phone.open()
        phone.switchOn()
        assertEquals("Periksa akses notifikasi dan aktifkan layanan pengenalan ucapan di HP.", VoiceService.status)
        phone.bindListener()
        // The engine reports SUCCESS, yet the id-ID voice is still unavailable.
        phone.switchOn(); phone.engineReady()
        assertEquals("Pasang atau aktifkan suara bahasa Indonesia di setelan text-to-speech HP.", VoiceService.status)
        phone.installVoice()
        phone.switchOn()
        // engineReady is not called, so initialisation never completes, and after 15 seconds the
        // service gives up.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertEquals("Mesin pembaca suara belum siap. Periksa setelan suara HP.", VoiceService.status)
    }
}
