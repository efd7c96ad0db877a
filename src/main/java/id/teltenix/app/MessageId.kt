package id.teltenix.app

/**
 * One chat message as parse saw it; a reply goes out only while the live notification still
 * equals it in every field.
 */
data class MessageId(
    val key: String,
    val shortcutId: String?,
    val destination: String,
    val sender: String,
    val body: String,
    val timestamp: Long,
)
