/*
 * Suspending call yielding a Response; enqueue does nothing by default.
 */
package com.pritelio.sdk.bl.core.server

interface ServiceCall<T> {
	suspend fun execute(): Response<T>

	@Suppress("EmptyFunctionBlock")
	fun enqueue(callback: Callback<T>) {}
}
