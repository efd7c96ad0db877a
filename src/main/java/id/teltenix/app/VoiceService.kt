/*
 * Runs a foreground hands-free service that reads out incoming chat messages one at a time with
 * Indonesian text-to-speech and takes spoken commands or a dictated reply through the speech
 * recognizer. Messages arrive through incoming() and wait in pending. next() turns the oldest one
 * into the current turn with a Dialogue, and each turn alternates speak() and listen() until the
 * Dialogue submits or stops. endTurn() then starts the next message. The generation counter and a
 * single timeout slot keep late callbacks from an earlier step from acting, and the companion
 * holds the running instance and a status line for the UI.
 */
package id.teltenix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

class VoiceService : Service() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Last MessageId per key. An incoming() with an equal value is dropped as a duplicate, while a
     * changed one for the same key is queued again.
     */
    private val seen = mutableMapOf<String, MessageId>()
    /**
     * Messages waiting for a turn, oldest first. Re-putting a key that is still queued keeps its
     * place in the linked map but stores the newer MessageId.
     */
    private val pending = linkedMapOf<String, MessageId>()
    private var engine: TextToSpeech? = null
    private var recognizer: SpeechRecognizer? = null
    /**
     * Message of the turn in progress. While it is non-null, next() does not start another.
     */
    private var current: MessageId? = null
    /**
     * Dialogue of the current turn. It is set to null once the reply is submitted, so removed() no
     * longer cancels the turn.
     */
    private var dialogue: Dialogue? = null
    /**
     * The one pending timeout. timeout() replaces it and cancelTimer() clears it.
     */
    private var timer: Runnable? = null
    /**
     * Becomes true only after the engine initialized with Indonesian; next() waits for it.
     */
    private var ready = false
    /**
     * Set by shutdown() and onDestroy() so queued callbacks and new messages are ignored.
     */
    private var closing = false
    // Bumped on every audio reset so callbacks from older speech or listening turns are ignored.
    private var generation = 0L
    /**
     * Continuation run when the current utterance finishes. clearAudio() clears it, so speak()
     * must assign it after calling clearAudio().
     */
    private var afterSpeech: (() -> Unit)? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            shutdown("Mode bebas tangan mati.")
            return START_NOT_STICKY
        }
        // A repeated start of a running service skips setup, so the channel, notification and
        // engine are built once.
        if (instance === this) return START_NOT_STICKY
        val notifications = getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "Mode bebas tangan", NotificationManager.IMPORTANCE_LOW)
        )
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, VoiceService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_voice)
            .setContentTitle("Balas Suara aktif")
            .setContentText("Menunggu pesan WhatsApp")
            .setOngoing(true)
            .setContentIntent(openIntent)
            .addAction(Notification.Action.Builder(null, "Matikan", stopIntent).build())
            .build()
        // On Android R and later the microphone foreground type is passed explicitly. If the
        // platform refuses with SecurityException, the mode is turned off.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(1, notification)
            }
        } catch (ignored: SecurityException) {
            shutdown("Buka aplikasi dan izinkan mikrofon untuk mengaktifkan mode.")
            return START_NOT_STICKY
        }
        // Set only after the foreground start succeeded, so a failed start leaves no instance
        // behind.
        instance = this
        setStatus("Menyiapkan suara Indonesia…")
        // Without a connected ChatListener no reply can be submitted, so the mode stops at once.
        if (ChatListener.connected == null || !SpeechRecognizer.isRecognitionAvailable(this)) {
            shutdown("Periksa akses notifikasi dan aktifkan layanan pengenalan ucapan di HP.")
            return START_NOT_STICKY
        }
        // If the engine init callback does not arrive within 15 seconds, the service shuts down.
        // The callback cancels this timer when it runs.
        timeout(15_000) { shutdown("Mesin pembaca suara belum siap. Periksa setelan suara HP.") }
        engine = TextToSpeech(this) { status ->
            main.post {
                if (closing) return@post
                cancelTimer()
                // setLanguage returns negative codes for missing or unsupported languages. A null
                // engine makes the let yield null, which also fails because null != false.
                if (status != TextToSpeech.SUCCESS || engine?.setLanguage(
                        Locale.forLanguageTag("id-ID")
                    )?.let { it < TextToSpeech.LANG_AVAILABLE } != false
                ) {
                    shutdown("Pasang atau aktifkan suara bahasa Indonesia di setelan text-to-speech HP.")
                    return@post
                }
                engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) = Unit
                    override fun onDone(id: String?) {
                        main.post {
                            // The utterance id is the generation at the time of speak(). Any
                            // clearAudio() since then bumps it, so an older utterance finishing or
                            // failing is ignored.
                            if (!closing && id == generation.toString()) {
                                // afterSpeech is taken and cleared before it runs, because the
                                // continuation usually calls speak() or listen() and may set a new
                                // one.
                                cancelTimer(); val next = afterSpeech; afterSpeech = null; next?.invoke()
                            }
                        }
                    }
                    @Deprecated("Platform callback")
                    override fun onError(id: String?) {
                        main.post {
                            if (!closing && id == generation.toString()) endTurn("Pembacaan gagal. Balasan dibatalkan.")
                        }
                    }
                })
                ready = true
                setStatus("Aktif · Menunggu pesan WhatsApp")
                // Starts any message that queued while the engine was loading.
                next()
            }
        }
        return START_NOT_STICKY
    }

    internal fun accessLost() = shutdown("Akses notifikasi terputus. Aktifkan kembali mode bebas tangan.")

    internal fun incoming(id: MessageId) {
        if (closing || seen[id.key] == id) return
        seen[id.key] = id
        pending[id.key] = id
        // When the message being handled changes, the turn restarts: endTurn() calls next(), which
        // takes the updated entry from pending.
        if (current?.key == id.key) endTurn("Pesan diperbarui.") else next()
    }

    internal fun removed(key: String) {
        seen.remove(key)
        pending.remove(key)
        // Once the reply is handed on (dialogue cleared), the chat app may update or close its
        // notification; only the spoken result remains, so that does not cancel the turn.
        if (current?.key == key && dialogue != null) endTurn("Notifikasi sudah ditutup. Balasan dibatalkan.")
    }

    private fun next() {
        if (!ready || closing || current != null) return
        val item = pending.values.firstOrNull() ?: return
        pending.remove(item.key)
        current = item
        dialogue = Dialogue(item.destination, item.body)
        // For a group chat with a known sender, both are named: sender S in "grup X" is spoken as
        // "S di grup X".
        val who = if (item.destination.startsWith("grup ") && item.sender.isNotBlank()) {
            "${item.sender} di ${item.destination}"
        } else {
            item.destination
        }
        speak("Ada pesan dari $who. Baca, balas, atau lewati?") { listen() }
    }

    private fun speak(text: String, next: () -> Unit) {
        clearAudio()
        setStatus("Membacakan pesan atau petunjuk…")
        afterSpeech = next
        // The current generation becomes the utterance id that onDone and onError compare against.
        // A null engine gives a null result and fails the turn.
        val result = engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, generation.toString())
        if (result != TextToSpeech.SUCCESS) {
            endTurn("Pembacaan gagal. Balasan dibatalkan.")
            return
        }
        // Allows 160 ms per character plus 10 seconds, with a 20-second floor. For example, 50
        // characters give 18,000 ms, which is raised to 20,000, and 100 characters give 26,000 ms.
        timeout((text.length * 160L + 10_000L).coerceAtLeast(20_000L)) {
            endTurn("Pembacaan berakhir.")
        }
    }

    private fun listen() {
        clearAudio()
        // Captured after clearAudio() bumped the generation, so this recognizer's callbacks act
        // only until the next reset.
        val token = generation
        setStatus("Mendengarkan…")
        try {
            val speech = SpeechRecognizer.createSpeechRecognizer(this)
            recognizer = speech
            speech.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) = Unit
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit
                override fun onPartialResults(partialResults: Bundle?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
                override fun onError(error: Int) {
                    if (token != generation) return
                    val reason = when (error) {
                        SpeechRecognizer.ERROR_AUDIO -> "Mikrofon belum tersedia."
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                            "Periksa izin mikrofon untuk aplikasi dan layanan suara HP."
                        SpeechRecognizer.ERROR_NETWORK,
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                            "Layanan dikte tidak terhubung. Periksa koneksi HP."
                        else -> "Ucapan belum dikenali."
                    }
                    endTurn("$reason Balasan dibatalkan.")
                }

                override fun onResults(results: Bundle?) {
                    if (token != generation) return
                    // Only the first hypothesis is used. If there are no results, an empty string
                    // is still passed to the dialogue.
                    val heard = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                        .orEmpty()
                    // A result arriving after the turn was cleared is dropped.
                    val chat = current ?: return
                    // A Prompt speaks and listens again. Any other result, including null when the
                    // dialogue is gone, ends the turn without sending.
                    when (val result = dialogue?.hear(heard)) {
                        is Dialogue.Result.Prompt -> speak(result.text) { listen() }
                        is Dialogue.Result.Submit -> {
                            // Resetting audio first makes this recognizer's token stale before the
                            // reply is handed on.
                            clearAudio()
                            dialogue = null
                            // If the listener is no longer connected, a fixed message is spoken
                            // instead of submitting.
                            val message = ChatListener.connected?.submit(chat, result.text)
                                ?: "Akses notifikasi terputus."
                            // The submit result is spoken first. endTurn() then closes the turn with
                            // that result as the status.
                            speak(message) { endTurn(message) }
                        }
                        else -> endTurn("Selesai tanpa mengirim balasan.")
                    }
                }
            })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "id-ID")
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            speech.startListening(intent)
            // Covers a recognizer that never calls back. speak() or endTurn() from a callback
            // cancels this timer.
            timeout(30_000) { endTurn("Waktu mendengarkan habis. Balasan dibatalkan.") }
        } catch (error: RuntimeException) {
            endTurn("Mikrofon atau layanan dikte belum tersedia.")
        }
    }

    /**
     * Every turn ends here, whether by success, cancellation or error, and the next queued message
     * is then pulled.
     */
    private fun endTurn(message: String) {
        clearAudio()
        current = null
        dialogue = null
        setStatus(message)
        next()
    }

    private fun clearAudio() {
        // The bump makes every outstanding utterance id and recognizer token stale before anything
        // is stopped.
        generation += 1
        cancelTimer()
        afterSpeech = null
        recognizer?.apply { cancel(); destroy() }
        recognizer = null
        engine?.stop()
    }

    private fun timeout(ms: Long, action: () -> Unit) {
        cancelTimer()
        timer = Runnable { action() }
        main.postDelayed(timer!!, ms)
    }

    private fun cancelTimer() {
        timer?.let { main.removeCallbacks(it) }
        timer = null
    }

    /**
     * Status lives in the companion, so it outlives the service and reaches the UI through
     * onChange.
     */
    private fun setStatus(value: String) {
        status = value
        refreshUi()
    }

    /**
     * closing is set first so callbacks arriving during teardown return early. Clearing instance
     * keeps onDestroy() from overwriting this message.
     */
    internal fun shutdown(message: String) {
        closing = true
        clearAudio()
        instance = null
        setStatus(message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        closing = true
        clearAudio()
        // The engine is released only here, since clearAudio() merely stops playback.
        engine?.shutdown()
        // True only when shutdown() has not run, so shutdown()'s more specific message is kept.
        if (instance === this) {
            instance = null
            setStatus("Mode bebas tangan mati.")
        }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "handsfree"
        private const val STOP = "id.teltenix.app.STOP"

        /**
         * The running service. It is set after a successful foreground start and cleared on
         * shutdown or destroy.
         */
        internal var instance: VoiceService? = null
            private set

        internal var status = "Mode bebas tangan mati."
            private set

        /**
         * Status-change listener, invoked after every setStatus().
         */
        internal var onChange: (() -> Unit)? = null

        internal fun refreshUi() {
            onChange?.invoke()
        }
    }
}
