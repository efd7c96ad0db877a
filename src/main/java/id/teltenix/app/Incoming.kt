/*
 * Pairs a parsed message id with its reply action and input.
 */
package id.teltenix.app

import android.app.Notification
import android.app.RemoteInput

data class Incoming(
    val id: MessageId,
    val action: Notification.Action,
    val input: RemoteInput,
)
