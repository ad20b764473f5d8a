package com.pritelio.sdk.bl.core.server

import java.util.concurrent.TimeUnit

/**
 * Read by [TimeoutInterceptor] from a request's class: how long to wait for the answer.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequestTimeout(val timeout: Int, val unit: TimeUnit)
