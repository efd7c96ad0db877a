package id.teltenix.app

import android.app.KeyguardManager
import android.app.Notification
import android.speech.SpeechRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.concurrent.TimeUnit

/** Each job of the app, from the main screen's switch through the app's own classes to WhatsApp. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val phone = Phone()

    @After fun close() = phone.close()

    @Test fun job2_theModeRunsUntilMatikan() {
        val service = phone.ready()
        assertEquals("Aktif · Menunggu pesan WhatsApp", VoiceService.status)
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Balas Suara aktif", shown.extras.getString(Notification.EXTRA_TITLE))
        // The ongoing flag is tested as a bit mask because the notification's flags pack several
        // bits.
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        shown.actions.single { it.title == "Matikan" }.actionIntent.send()
        // Android hands the STOP intent to the running service.
        service.onStartCommand(shadowOf(phone.app).nextStartedService, 0, 2)
        assertEquals("Mode bebas tangan mati.", VoiceService.status)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).notificationShouldRemoved)
    }

    @Test fun job3_chatsAreAnnouncedOneAfterAnother() {
        phone.ready()
        phone.post("Budi", text = "Nanti sore jadi?")
        phone.post("Keluarga", "Sari", "Makan malam jam tujuh", group = true)
        // While Budi's turn is open, the group chat waits in the queue, so only one prompt has
        // been spoken.
        assertEquals(listOf(phone.ask("Budi")), phone.said())
        // Skipping ends Budi's turn, which starts the next queued chat; the group chat is
        // announced as its sender in its group.
        phone.hear("lewati")
        assertEquals(listOf(phone.ask("Budi"), phone.ask("Sari di grup Keluarga")), phone.said())
    }

    @Test fun job4_bacaReadsTheMessage() {
        phone.ready()
        phone.post("Budi", text = "Nanti sore jadi rapat")
        phone.hear("Baca.")
        assertEquals("Nanti sore jadi rapat. Mau balas atau lewati?", phone.said().last())
    }

    @Test fun job5_theRepliedWordsGoThroughWhatsAppsReplyAction() {
        phone.ready()
        phone.post("Budi", text = "Nanti sore jadi?")
        // "ulangi" drops the first draft, so the confirmation quotes only the second dictation.
        listOf("balas", "Oke aku datang", "ulangi", "Aku telat sepuluh menit").forEach(phone::hear)
        assertEquals("Kirim ke Budi, “Aku telat sepuluh menit”? Katakan kirim, ulangi, atau batal.", phone.said().last())
        phone.hear("kirim")
        assertEquals(listOf("Budi" to "Aku telat sepuluh menit"), phone.whatsapp.replies)
        assertEquals("Balasan diteruskan ke WhatsApp.", phone.said().last())
        assertEquals("Balasan diteruskan ke WhatsApp.", VoiceService.status)
    }

    @Test fun job5_aSlipEndsTheTurnWithoutSending() {
        phone.ready()
        phone.post("Budi", text = "Nanti sore jadi?")
        // "kirimkan" is not taken as "kirim", so the turn ends with nothing sent.
        listOf("balas", "Oke", "kirimkan").forEach(phone::hear)
        assertEquals("Selesai tanpa mengirim balasan.", VoiceService.status)
        assertTrue(phone.whatsapp.replies.isEmpty())
    }

    @Test fun job6_noReplyToAChangedChatNorFromALockedPhone() {
        phone.ready()
        phone.post("Budi", text = "Nanti sore jadi?")
        listOf("balas", "Oke aku datang").forEach(phone::hear)
        // A new message in the chat with an open draft restarts the turn: the update status is set
        // and Budi is asked again from the start.
        phone.post("Budi", text = "Eh, besok saja")
        assertTrue("Pesan diperbarui." in phone.statuses)
        assertEquals(phone.ask("Budi"), phone.said().last())
        // Unlike RulesTest, lock_screen_allow_remote_input is not set here, so the locked phone
        // blocks the send.
        shadowOf(phone.app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        listOf("balas", "Oke", "kirim").forEach(phone::hear)
        assertEquals("Buka kunci HP lalu balas dari notifikasi WhatsApp. Pesan belum dikirim.", VoiceService.status)
        assertTrue(phone.whatsapp.replies.isEmpty())
    }

    @Test fun job7_aRecognizerErrorOrTimeoutEndsTheTurnAndTheNextFollows() {
        phone.ready()
        phone.post("Budi", text = "Nanti sore jadi?")
        // Ani waits in the queue behind Budi's open turn.
        phone.post("Ani", text = "Sudah sampai?")
        // The network error arrives while Budi's prompt is being listened to; it ends that turn,
        // and idling lets Ani's turn begin.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        phone.idle()
        assertTrue("Layanan dikte tidak terhubung. Periksa koneksi HP. Balasan dibatalkan." in phone.statuses)
        assertEquals(phone.ask("Ani"), phone.said().last())
        // With no result for Ani, advancing the main clock 30 seconds lets the listening timeout
        // fire.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals("Waktu mendengarkan habis. Balasan dibatalkan.", VoiceService.status)
    }

    @Test fun job7_losingNotificationAccessEndsTheMode() {
        phone.ready()
        // This is how Android unbinding the listener appears; the service must end itself, leaving
        // no instance.
        phone.listener.onListenerDisconnected()
        assertEquals("Akses notifikasi terputus. Aktifkan kembali mode bebas tangan.", VoiceService.status)
        assertNull(VoiceService.instance)
    }
}
