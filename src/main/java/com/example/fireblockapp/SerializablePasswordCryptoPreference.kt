/*
 * Declares operations keyed by key id for byte-array maps protected by a pin code. The constructor
 * parameters are not stored as properties, so no method can reach the context, serializer,
 * factory, key or default value.
 */
package com.example.fireblockapp

import android.content.Context
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.json.PreferenceFactory

class SerializablePasswordCryptoPreference(
        context: Context, group: String, jsonSerializer: Any,
        prefFactory: PreferenceFactory, key: String, defaultValue: HashMap<String, ByteArray>
    ) {

        fun remove(keyId: String){
        }

        fun setSync(keys: HashMap<String, ByteArray>, keyId: String, pinCode: CharArray): PasswordPreferenceResult<Boolean>{
            TODO("Not yet implemented")

        }

        fun containsKey(keyId: String): Boolean{
            return true
        }

        fun valueSync(keyId: String, pinCode: CharArray) {

        }
    }
