package id.teltenix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** The app's start: shows the status and switches hands-free mode. R holds no layout, so the views are built here. */
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var toggle: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        toggle = Button(this).apply { setOnClickListener { toggle() } }
        val access = Button(this).apply {
            text = "Buka akses notifikasi"
            setOnClickListener { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status); addView(toggle); addView(access)
        })
    }

    // The screen follows the service only while it is shown.
    override fun onResume() { super.onResume(); VoiceService.onChange = ::show; show() }
    override fun onPause() { VoiceService.onChange = null; super.onPause() }

    private fun show() {
        status.text = VoiceService.status
        toggle.text = if (VoiceService.instance == null) "Aktifkan mode bebas tangan" else "Matikan mode bebas tangan"
    }

    private fun toggle() {
        VoiceService.instance?.let { it.shutdown("Mode bebas tangan mati."); return }
        // The microphone, and from Android 13 on the ongoing notification, need the user's consent.
        val missing = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) start() else requestPermissions(missing.toTypedArray(), 0)
    }

    // Once the microphone is allowed the mode starts, as the user asked; a refused notification only hides it.
    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start()
    }

    private fun start() = startForegroundService(Intent(this, VoiceService::class.java))
}
