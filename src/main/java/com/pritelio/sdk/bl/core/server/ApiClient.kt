/*
 * Holds an ordered interceptor list. Builder collects interceptors and build copies them, so
 * Builder changes made afterwards never reach a built client.
 */
package com.pritelio.sdk.bl.core.server

class ApiClient private constructor(builder: Builder) {

	private val interceptorList: List<Interceptor> = builder.interceptors.toList()

	class Builder {

		internal val interceptors: MutableList<Interceptor> = mutableListOf<Interceptor>()

		fun addInterceptor(interceptor: Interceptor): Builder = apply {
			interceptors.add(interceptor)
		}

		fun build(): ApiClient = ApiClient(this)
	}

	@JvmName("interceptors")
	fun interceptors(): List<Interceptor> = interceptorList
}
