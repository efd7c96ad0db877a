/*
 * Exercises MainActivity through its views picked by position, each time opened from the packaged
 * launch intent, so the manifest's launcher entry is checked as well.
 */
package id.teltenix.app

import android.Manifest
import android.provider.Settings
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()

    @After fun close() = phone.close()

    @Test fun theSwitchTurnsTheModeOnAndOffAndTheStatusFollows() {
        phone.ready()
        val status = phone.view(0) as TextView
        assertEquals("Aktif · Menunggu pesan WhatsApp", status.text.toString())
        // With the service running, a tap shuts it down, and the status view follows through the
        // onChange hook.
        phone.view(1).performClick()
        assertNull(VoiceService.instance)
        assertEquals("Mode bebas tangan mati.", status.text.toString())
    }

    @Test fun withoutTheMicrophoneItAsksFirst() {
        val screen = phone.open()
        phone.view(1).performClick()
        // No permission was granted, so the tap only asks and starts no service.
        assertNull(shadowOf(phone.app).nextStartedService)
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.first())
        phone.grant()
        // MainActivity ignores the results array and rechecks RECORD_AUDIO itself, so the grant
        // above is what lets this call start the service.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertEquals(VoiceService::class.java.name, shadowOf(phone.app).nextStartedService.component!!.className)
    }

    @Test fun theAccessButtonOpensTheListenerSettings() {
        val screen = phone.open()
        phone.view(2).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }
}
