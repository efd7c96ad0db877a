/*
 * Drives Dialogue directly, without Android: hear feeds each word in turn to one Dialogue built
 * for sender Budi and a body, and keeps only the last result, so each assertion checks where a
 * whole spoken sequence ends.
 */
package id.teltenix.app

import id.teltenix.app.Dialogue.Result.End
import id.teltenix.app.Dialogue.Result.Prompt
import org.junit.Assert.assertEquals
import org.junit.Test

class DialogueTest {
    private fun hear(vararg words: String, body: String = "Halo") = Dialogue("Budi", body).let { d -> words.map(d::hear).last() }

    @Test fun cancelSilenceAndAnEndedDialogueEndTheTurn() {
        assertEquals(End, hear("balas", "Batal."))
        assertEquals(End, hear("balas", "Oke", " "))
        assertEquals(End, hear("lewati", "balas"))
    }

    @Test fun lengthRules() {
        // A 3000-character body is read back cut to its first 2800 characters, with the follow-up
        // question appended.
        assertEquals(Prompt("a".repeat(2800) + ". Mau balas atau lewati?"), hear("baca", body = "a".repeat(3000)))
        // The draft and "Budi" together may be 3500 characters long, not more.
        assertEquals(End, hear("balas", "b".repeat(3497)))
        assertEquals(Prompt("Kirim ke Budi, “${"b".repeat(3496)}”? Katakan kirim, ulangi, atau batal."), hear("balas", "b".repeat(3496)))
    }
}
