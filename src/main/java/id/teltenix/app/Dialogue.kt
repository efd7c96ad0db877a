/*
 * Runs the spoken reply exchange for one message as a small state machine, where hear takes each
 * recognized utterance and returns a Prompt to speak, a Submit with text to send, or End. From
 * CHOICE, "baca" reads the body and stays in CHOICE, while "balas" asks for dictation. The next
 * utterance becomes the draft and moves to CONFIRM, where "kirim" submits and "ulangi" dictates
 * again. Empty input, "batal" or any unrecognized command ends the exchange, and DONE stays final.
 */
package id.teltenix.app

import java.util.Locale

class Dialogue(private val destination: String, private val body: String) {
    private enum class Stage { CHOICE, DICTATION, CONFIRM, DONE }
    private var stage = Stage.CHOICE
    private var draft = ""

    sealed interface Result {
        data class Prompt(val text: String) : Result
        data class Submit(val text: String) : Result
        data object End : Result
    }

    fun hear(words: String): Result {
        val spoken = words.trim()
        // Example: " Kirim! " becomes "kirim", so trailing punctuation from recognition still
        // matches a command.
        val normalized = spoken.lowercase(Locale.ROOT).trimEnd('.', ',', '!', '?').trim()
        // Because this check runs first, a dictated reply of just "batal" cancels instead of
        // becoming the draft.
        if (stage == Stage.DONE || spoken.isEmpty() || normalized == "batal") return end()
        return when (stage) {
            Stage.CHOICE -> when (normalized) {
                // Only the first 2800 characters of the message are read aloud.
                "baca" -> Result.Prompt(body.take(2800) + ". Mau balas atau lewati?")
                "balas" -> dictate()
                else -> end()
            }
            Stage.DICTATION -> {
                // The draft keeps the spoken casing and punctuation, not the normalized form.
                draft = spoken
                // Example: with a 10-character destination, drafts up to 3490 characters reach the
                // prompt.
                stage = Stage.CONFIRM
                // A draft that is too long together with the destination ends the dialogue.
                if (draft.length + destination.length > 3500) end() else
                    Result.Prompt("Kirim ke $destination, “$draft”? Katakan kirim, ulangi, atau batal.")
            }
            Stage.CONFIRM -> when (normalized) {
                "kirim" -> { stage = Stage.DONE; Result.Submit(draft) }
                "ulangi" -> dictate()
                else -> end()
            }
            Stage.DONE -> Result.End
        }
    }

    /**
     * Clears any earlier draft so "ulangi" starts fresh.
     */
    private fun dictate(): Result {
        stage = Stage.DICTATION
        draft = ""
        return Result.Prompt("Mau balas apa?")
    }

    private fun end(): Result {
        stage = Stage.DONE
        draft = ""
        return Result.End
    }
}
