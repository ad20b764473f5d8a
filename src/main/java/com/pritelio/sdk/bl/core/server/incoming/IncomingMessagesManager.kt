/*
 * Routes incoming MPC messages for one device to per-transaction listeners and passes the handled
 * result back to whoever delivered each message. A caller first gets a listener from
 * getMPCListener, which registers it under a key built from the device id and txId.
 * handleIncomingMessage looks up that key, stores the delivery callback under the message id, and
 * hands the message to the listener. Later, updateMessageToHandled finds the stored callback by
 * message id and calls it with the handled flag. Managers are cached per device id in the
 * companion map, so repeated getInstance calls with one id return the same object.
 */
package com.pritelio.sdk.bl.core.server.incoming

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.logger.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Manages incoming MPC messages.
 * One instance is kept per device id; messages are routed to the [MPCListener] registered for their txId.
 */
open class IncomingMessagesManager private constructor(
  private val appContext: Context,
  val deviceId: String
) : CoroutineScope {
  // Only for testing purposes
  @VisibleForTesting
  constructor(context: Context, deviceId: String, forTesting: Boolean) : this(context, deviceId)

  val job: CompletableJob = Job()
  private val logPrefix = "$deviceId -"

  private val listeners = HashMap<String?, MPCListener>() // hashMap<listenerId>
  private val pendingCallbacks = HashMap<String/* mpcMessageId */, (Boolean) -> Unit>()

  override val coroutineContext: CoroutineContext
    get() = Dispatchers.IO + job

  // region Public methods

  fun getMPCListener(txId: String, callback: (Array<MPCMessage>) -> Unit): MPCListener {
    Logger.i("$logPrefix Initializing pending messages listener to txId: $txId")

    // Registering a second listener for the same device and txId replaces the earlier one in the
    // map, so only the latest one receives messages.
    val listenerId = getListenerId(deviceId, txId)
    val listener = getMPCWrappedListener(listenerId, callback)
    listeners[listenerId] = listener

    return listener
  }

  fun handleIncomingMessage(message: MPCMessage, callback: (Boolean) -> Unit) {
    // Invalid messages are answered with false before any lookup, so no callback is stored for
    // them.
    if (!message.isValid()) {
      Logger.e("Received invalid MPC message: $message")
      return callback(false)
    }

    val listenerId = getListenerId(deviceId, message.txId)
    val listener = listeners[listenerId]
    // There can be a race conditions - the listener is being removed and a concurrent message arrived
    if (listener == null) {
      Logger.e("There is no incoming message listener for listenerId: $listenerId")
      callback(false)
    } else {
      // The callback is stored before the listener runs, so an updateMessageToHandled call made
      // during that dispatch already finds it. A repeated message id overwrites the earlier
      // callback.
      pendingCallbacks[message.id] = callback

      listener.handleIncomingMessage(message)
    }
  }

  fun remove(listener: MPCListener?) {
    // A null listener gives a null key, which this map accepts, so the call only looks up null and
    // normally logs the warning.
    val listenerId = listener?.listenerId
    if (listeners.containsKey(listenerId)) {
      listeners.remove(listenerId)
      Logger.i("$logPrefix Removed listener: $listenerId")
    } else {
      Logger.w("$logPrefix There is no listener to remove with listenerId: $listenerId")
    }
  }

  open fun updateMessageToHandled(messageId: String, handled: Boolean = true, callback: (Boolean) -> Unit) {
    Logger.i("$logPrefix updateMPCMessage to handled: $messageId")
    // Look up the callback stored when the message arrived
    val pendingCallback = pendingCallbacks[messageId]
    // Unknown message ids report false to this caller. Known ones forward the handled flag to the
    // original sender and then report true.
    if (pendingCallback == null) {
      Logger.e("There is no success callback")
      callback(false)
    } else {
      pendingCallback(handled)
      callback(true)
    }
  }
  // endregion

  // region Listener helpers

  fun getListenerId(deviceId: String, txId: String?): String {
    // For example, device "d1" and txId "t7" give "d1-t7"; a null txId is written as the text
    // "null".
    return "$deviceId-$txId"
  }

  open fun getMPCWrappedListener(listenerId: String, callback: (Array<MPCMessage>) -> Unit): MPCListener {
    return MPCListener(listenerId, callback)
  }
  // endregion

  // region Static methods

  companion object {
    /**
     * deviceId, [IncomingMessagesManager]
     */
    private val instances = HashMap<String, IncomingMessagesManager>()

    @JvmStatic
    fun getInstance(context: Context, deviceId: String): IncomingMessagesManager {
      // For an id that is already cached, the context argument is ignored, and the first call's
      // context stays in use.
      val instance = instances[deviceId]
      if (instance != null) {
        return instance
      }
      // The application context is stored rather than the passed one, so the cached manager does
      // not hold on to an Activity.
      val manager = IncomingMessagesManager(context.applicationContext, deviceId)
      instances[deviceId] = manager

      return manager
    }

    @JvmStatic
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun removeInstance(deviceId: String) {
      instances.remove(deviceId)
    }

    @JvmStatic
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun setInstance(deviceId: String, manager: IncomingMessagesManager) {
      // This overwrites any cached manager, so getInstance returns the supplied one.
      instances[deviceId] = manager
    }
  }
  // endregion
}
