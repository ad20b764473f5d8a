/*
 * Stores commitment lists by name in the map itself, with the key id and transaction id as extra
 * fields. commitmentsMap() rebuilds typed arrays from the untyped map values, and commitment() and
 * isValid() both call it, so every entry is converted again on each call.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Commitments by name, along with the key id and transaction id they belong to.
 */
class MPCValidationCommitments: HashMap<String, Any>() {
    @SerializedName("keyid") var keyId = ""
    @SerializedName("txid") var txId = ""
    /**
     * Captures the generic list type so Gson deserializes into ArrayList<MPCCommitment> rather
     * than a raw list.
     */
    private val type: Type = object : TypeToken<ArrayList<MPCCommitment>>() {}.type
    private val gson : Gson = Gson()

    @Keep
    fun commitment(key: String) : Array<MPCCommitment> {
        // Returns an empty array when the key is absent, and also when the key's value failed to
        // convert, because commitmentsMap() drops that entry.
        return if (contains(key)) {
            (commitmentsMap()[key]) ?: arrayOf()
        } else {
            arrayOf()
        }
    }

    @Keep
    fun commitmentsMap() : HashMap<String, Array<MPCCommitment>> {
        val commitmentsMap: HashMap<String, Array<MPCCommitment>> = HashMap()
        for(entry in this) {
            val key = entry.key
            val value = entry.value
            // A round trip through JSON turns an untyped value into MPCCommitment objects; any
            // entry that throws is skipped silently and is left out of the result.
            try {
                val json = gson.toJson(value)
                val jsonDeserialized = gson.fromJson<Any>(json, type)
                commitmentsMap[key] = (jsonDeserialized as ArrayList<MPCCommitment>).toTypedArray()
            } catch(_:  Exception) {
            }
        }

        return commitmentsMap
    }

    fun isValid() : Boolean {
        // Entries that failed conversion are not checked, and an empty map yields true because
        // all() over no values is true.
        return commitmentsMap().values.all { commitments ->
            // validate the commits are populated
            commitments.size > 0 && commitments.all { commitment -> !commitment.isEmpty() }
        }
    }
}
