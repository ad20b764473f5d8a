/*
 * Builds backend service objects and routes outgoing requests to the message manager. with()
 * assembles a client with the timeout and header interceptors or, when testInterceptorSet is set,
 * only the test interceptor picked by device id. Requests first pass through the client's
 * interceptors, and the first non-empty answer is used as the response; otherwise the request is
 * serialized and handed to OutgoingMessagesManager. Each response body is parsed into a Result for
 * the caller's callback, with null for a missing or unparseable answer.
 */
package com.pritelio.sdk.bl.core.server

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

internal object Api : CoroutineScope {
  /**
   * Every coroutine launched in this scope shares this job, which coroutineContext joins with the
   * IO dispatcher.
   */
  private var job: Job = Job()
  /**
   * The same Gson instance serializes requests and parses response payloads.
   */
  val gson = Gson()

  const val DEFAULT_INTERCEPTOR_KEY = "DEFAULT"

  private fun getService(provider: HeaderProvider): MobileBackendService {
    // A new timeout interceptor is made for each service, and the same instance is also given to
    // ApiServiceImpl.
    val timeoutInterceptor = TimeoutInterceptor()

    fun clearTimeoutTimer() {
      timeoutInterceptor.clearTimeoutTimer()
    }

    // Clears the timeout timer once the answer for [method] arrives
    class OutgoingMessageCallback<T>(
      val method: String,
    ) : (Result<T>?) -> Unit {
      override fun invoke(value: Result<T>?) {
        Logger.i("clearTimeoutTimer for $method")
        clearTimeoutTimer()
      }
    }

    val headersInterceptor = HeaderInterceptor()
    val builder = ApiClient.Builder()
    // When test interceptors are set, the timeout and header interceptors are left out and only
    // the device's test interceptor, if there is one, is added.
    if (testInterceptorSet == null) {
      builder.addInterceptor(timeoutInterceptor)
      builder.addInterceptor(headersInterceptor)
    } else {
      getTestInterceptorByDeviceId(provider.deviceId())?.let {
        builder.addInterceptor(it)
      }
    }
    return ApiServiceImpl(builder.build(), timeoutInterceptor, provider)
  }

  @Keep
  @VisibleForTesting
  var testInterceptorSet: HashMap<String, Interceptor>? = null

  /**
   * Falls back to the DEFAULT entry when the device id has no entry of its own, and returns null
   * when neither exists; it is only called after testInterceptorSet was found non-null.
   */
  private fun getTestInterceptorByDeviceId(id: String): Interceptor? {
    return if (testInterceptorSet?.containsKey(id) == true) {
      testInterceptorSet!![id]
    } else {
      testInterceptorSet!![DEFAULT_INTERCEPTOR_KEY]
    }
  }

  override val coroutineContext: CoroutineContext
    get() = Dispatchers.IO + job

  // Allows retrieving a MobileBackendService object for the given header provider
  fun with(headerProvider: HeaderProvider): MobileBackendService {
    return getService(headerProvider)
  }

  /**
   * Bundle of a result or an error, deserialized from a response by [msgPayload].
   */
  @Keep
  data class Result<T>
    constructor(
      @SerializedName("result") val result: T? = null,
      @SerializedName("error") val error: ErrorResponse? = null,
    )

  /**
   * Sends an outgoing message. First the client's interceptors may answer the request,
   * otherwise it is serialized and sent to [OutgoingMessagesManager].
   */
  inline fun <reified T> handleOutgoingMessage(
    apiClient: ApiClient,
    request: Request,
    deviceId: String,
    noinline callback: ((Result<T>?) -> Unit),
  ) {
    if (request.method != "upload_logs") {
      Logger.d({
        "$deviceId - handleOutgoingMessage request:$request"
      })
    }
    val responseCallback = getResponseCallback(deviceId, callback)
    /**
     * Interceptors are asked in order, and the first one that returns a non-null, non-empty body
     * answers the request locally, so nothing is sent.
     */
    for (interceptor in apiClient.interceptors()) {
      val intercepted =
        interceptor.intercept(
          deviceId,
          request,
          { callback(null) },
        )
      if (intercepted.isNotNullAndNotEmpty()) {
        Logger.v({ "handleOutgoingMessage intercepted ${request.method} responseBody:$intercepted" })
        responseCallback(intercepted, null)
        return
      }
    }
    /**
     * A request that cannot be serialized ends with callback(null).
     */
    request.toJson(gson)?.let {
      if (!it.contains("upload_logs")) {
        Logger.d({ "$deviceId - handleOutgoingMessage request:$it" })
      }
      OutgoingMessagesManager.execute(deviceId, it, getResponseCallback(deviceId, callback))
    } ?: kotlin.run {
      callback(null)
    }
  }

  inline fun <reified T> msgPayload(
    gson: Gson,
    payload: String?,
  ): Result<T>? {
    // A parse failure is logged and becomes null, so callers see a broken payload the same way as
    // no answer.
    return try {
      gson.fromJson(
        payload,
        object : TypeToken<Result<T>>() {}.type,
      )
    } catch (e: Throwable) {
      Logger.e(e, "Failed to parse message payload")
      null
    }
  }

  /**
   * Sends an already serialized message to [OutgoingMessagesManager]
   * without any interceptors.
   */
  inline fun <reified T> handleOutgoingMessage(
    request: String,
    deviceId: String,
    noinline callback: ((Result<T>?) -> Unit),
  ) {
    if (!request.contains("upload_logs")) {
      Logger.d({ "$deviceId - handleOutgoingMessage request:$request" })
    }
    val responseCallback = getResponseCallback(deviceId, callback)

    OutgoingMessagesManager.execute(deviceId, request, responseCallback)
  }

  inline fun <reified T> getResponseCallback(
    deviceId: String,
    noinline callback: ((Result<T>?) -> Unit),
  ): (String?, String?) -> Unit {
    // errorMessage is only logged; the callback gets whatever msgPayload parsed, even a result
    // that carries an error.
    return { responseBody, errorMessage ->
      Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })
      val result = msgPayload<T>(gson, responseBody)
      if (result?.error != null) {
        Logger.e("Failed to send message, error:${result.error}")
      }
      callback.invoke(result)
    }
  }
}
