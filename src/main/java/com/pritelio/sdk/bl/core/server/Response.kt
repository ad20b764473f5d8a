/*
 * Response wrapper whose defaults mean a successful, empty response without code.
 */
package com.pritelio.sdk.bl.core.server

class Response<T>(private val payload: T? = null, private val successful: Boolean = true, private val statusCode: Int? = null) {
	fun body(): T? = payload

	fun code(): Int? = statusCode

	val code: Int?
		get() = statusCode

	val isSuccessful: Boolean
		get() = successful
}
