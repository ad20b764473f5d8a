/*
 * Sealed set of takeover outcomes, each tagged with a fixed name string; @Keep preserves these
 * classes through code shrinking.
 */
package com.pritelio.sdk.bl.takeover

import androidx.annotation.Keep

@Keep
internal sealed class TakeoverResult(val name: String) {
    @Keep
    class FAILURE(val message: String) : TakeoverResult("FAILURE")

    @Keep
    class PENDING : TakeoverResult("PENDING")

    @Keep
    class SUCCESS(val takeoverData: TakeoverData) : TakeoverResult("SUCCESS")

    @Keep
    class TIMEOUT(val duration: Long) : TakeoverResult("TIMEOUT")
}
