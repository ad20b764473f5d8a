/*
 * Carries a key's id, algorithm, encoded private and public keys, and an error; every field is
 * mutable and defaults to null.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep
import com.pritelio.sdk.events.PritelioError

@Keep
data class FullKey(
    var keyId: String? = null,
    var algorithm: Algorithm? = null,
    var encodedPrivateKey: String? = null,
    var encodedPublicKey: String? = null,
    var error: PritelioError? = null
)
