/*
 * Maps key ids to shares; parsedShares, built once on first read, writes each map key into its
 * share's keyId.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

@Keep
class MPCRecipientShare : HashMap<String, MPCShare>() {
    val parsedShares: Array<MPCShare> by lazy {
        val shares = ArrayList<MPCShare>()
        for (item in this) {
            item.value.keyId = item.key
            shares.add(item.value)
        }

        shares.toTypedArray()
    }
}
