package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.logger.Logger
import java.util.Timer

class TimeoutInterceptor : Interceptor {
	private var timer = Timer()

	fun clearTimeoutTimer() {
		Logger.d({ "clearTimeoutTimer for $timer" })
		timer.cancel()
		timer.purge()
	}

	override fun intercept(deviceId: String, request: Request, timeoutCallback: () -> Unit): String? {
    	// Only requests whose class carries @RequestTimeout get a timer; others pass through
    	// unchanged.
    	request::class.java.annotations.find { it is RequestTimeout }?.let { it as? RequestTimeout }?.run {

			// A cancelled Timer rejects new tasks, so each timed request gets a fresh one;
			// clearTimeoutTimer acts on the latest, and the one it replaces is stopped.
			clearTimeoutTimer()
			timer = Timer()
			Logger.i("$deviceId - setting timeout: connectTimeout: ${this.timeout} ${this.unit.name}  for ${request.method}")
			timer.schedule(ApiCallTimerTask(request.method) {
				Logger.e("$deviceId - Got timeout on ${request.method} request, ${request.params}")
				timeoutCallback()
			}, unit.toMillis(this.timeout.toLong()))
		}
		return null
	}

	/**
	 * The answer for [method] arrived (null: none, or none that could be parsed): stops the timer
	 * and gives the Response, successful when the answer carries no error.
	 */
	internal fun <T> handleResponse(method: String, result: Api.Result<T>?): Response<T> {
		clearTimeoutTimer()
		if (method != "upload_logs") {
			Logger.v(OutgoingMessageResponseCallbackLog(method, result))
		}
		return result?.let { Response(it.result, it.error == null) } ?: Response(successful = false)
	}
}
