/*
 * Maps key ids to arrays of MPCMTA parsed from JSON, checks that none of them is empty, and
 * flattens them into one array.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class MPCMTAResponse(@SerializedName("MtAs")
                          val mtas: HashMap<String, Array<MPCMTA>> = HashMap()) {

    @SerializedName("keyid")
    var keyId = ""

    fun isValid(): Boolean {
        // Returns false at the first empty MPCMTA; an empty map, or empty arrays, count as valid.
        mtas.forEach {
            it.value.forEach { mta ->
                if (mta.isEmpty()) {
                    return false
                }
            }
        }

        return true
    }


    /**
     * Sets keyId on the stored objects themselves, so the map's entries change as well.
     */
    @Keep
    fun mtaMessages(): Array<MPCMTA> {

        // Each MtA takes the key id it is mapped under
        mtas.forEach { entry ->
            entry.value.forEach { mta -> mta.keyId = entry.key }
        }

        // Groups follow HashMap iteration order, not the order in the JSON.
        return mtas.values.flatMap { it.toList() }.toTypedArray()

    }

}
