/*
 * Adapts a one-argument callback into a no-argument function that always passes null.
 */
package com.pritelio.sdk.bl.core.server

internal class ResponseBodyCallback<T>(
    private val callback: (T?) -> Unit
): () -> Unit {
    override fun invoke() {
        callback(null)
    }
}
