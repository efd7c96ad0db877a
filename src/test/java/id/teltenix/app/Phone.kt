package id.teltenix.app

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import com.whatsapp.WhatsApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** The phone's part, played through Robolectric: what Android does, never what the app does. */
class Phone {
    val app = RuntimeEnvironment.getApplication()!!
    val whatsapp = WhatsApp(app)
    /** Every status the service set while the main screen was open. */
    val statuses = mutableListOf<String>()
    lateinit var listener: ChatListener
    lateinit var screen: MainActivity

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    fun installRecognizer() {
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    fun installVoice() = ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("id-ID"))

    /** Android binds the listener once notification access is granted. */
    fun bindListener() {
        listener = Robolectric.buildService(ChatListener::class.java).create().get()
        listener.onListenerConnected()
    }

    /** The launcher's intent, resolved from the packaged manifest, opens the main screen. */
    fun open(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val start = Class.forName(launch.component!!.className) as Class<MainActivity>
        screen = Robolectric.buildActivity(start, launch).setup().get()
        val show = VoiceService.onChange
        VoiceService.onChange = { show?.invoke(); statuses += VoiceService.status }
        return screen
    }

    /** The main screen's views, in order: status, switch, access button. */
    fun view(index: Int): View = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index)

    /** Taps the switch; Android creates the service that it started. */
    fun switchOn(): VoiceService? {
        view(1).performClick()
        val intent = shadowOf(app).nextStartedService ?: return null
        return Robolectric.buildService(VoiceService::class.java, intent).create().startCommand(0, 1).get()
    }

    fun engineReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
    }

    /** Everything granted and installed, the screen open, the mode switched on and its voice ready. */
    fun ready(): VoiceService {
        grant(); installRecognizer(); installVoice(); bindListener(); open()
        return switchOn()!!.also { engineReady() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun post(chat: String, sender: String? = chat, text: String, group: Boolean = false) =
        whatsapp.post(listener, chat, sender, text, group, time = 1_000L).also { idle() }

    fun hear(words: String) {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        idle()
    }

    fun ask(who: String) = "Ada pesan dari $who. Baca, balas, atau lewati?"

    fun said(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** The app's companion values outlive a test in Robolectric's sandbox, so they are left as found. */
    fun close() {
        (VoiceService.instance ?: Robolectric.buildService(VoiceService::class.java).create().get()).shutdown("Mode bebas tangan mati.")
        ChatListener.connected?.onListenerDisconnected()
        VoiceService.onChange = null
    }
}
