/*
 * Holds a listener id and delivers each incoming message to its callback as a one-element array.
 */
package com.pritelio.sdk.bl.core.server.incoming

import com.pritelio.sdk.bl.core.mpc.MPCMessage

class MPCListener(
  val listenerId: String,
  private val callback: (Array<MPCMessage>) -> Unit
) {

  fun handleIncomingMessage(mpcMessage: MPCMessage) {
    callback(arrayOf(mpcMessage))
  }
}
