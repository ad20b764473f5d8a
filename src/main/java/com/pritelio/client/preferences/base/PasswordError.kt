/*
 * A fixed set of password errors, each a singleton carrying a numeric code and message, plus a
 * lookup from raw codes.
 */
package com.pritelio.client.preferences.base

import com.pritelio.logger.Logger

sealed class PasswordError(val code: Int, val errorString: String) {
    object NoError : PasswordError(-1, "No Error")
    object CantRetrievePasswordEncryptedPart : PasswordError(1000, "Cant retrieve password encrypted part")
    object MissingKeyId : PasswordError(1001, "Missing KeyId")
    object WrongPassword : PasswordError(1002,"Wrong Password")
    object UserCancelled : PasswordError(1003, "User Cancelled")
    object PasswordTimeOut : PasswordError(1004, "Waited too long to receive password, timeout")
    object PasswordErrorUnknown : PasswordError(1005, "Unknown Password Error")
    object CantDeserializeContent : PasswordError(1006, "Cant deserialize encrypted part")
    object MissingKeyStorageImplementation : PasswordError(1007, "Missing key storage implementation")
    object MissingKeyIds : PasswordError(1008, "Missing key ids")
    object MissingKey : PasswordError(1009, "Missing key")

    /**
     * Renders as code and message, for example "1002 - Wrong Password".
     */
    override fun toString(): String {
        return "$code - $errorString"
    }

    companion object {
        /**
         * Maps a raw code to its error and logs both. Only NoError and codes 1000 to 1004 map to
         * their own objects. Codes 1006 to 1009 have no branch, so from(1006) gives
         * PasswordErrorUnknown rather than CantDeserializeContent, as does any unlisted code.
         */
        fun from(code: Int) : PasswordError {

            Logger.i("got error code:" + code)

            return when (code) {
                CantRetrievePasswordEncryptedPart.code -> CantRetrievePasswordEncryptedPart
                MissingKeyId.code -> MissingKeyId
                WrongPassword.code -> WrongPassword
                UserCancelled.code -> UserCancelled
                // further codes that are also treated as a cancellation
                10 -> UserCancelled
                7 -> UserCancelled
                5 -> UserCancelled
                3 -> UserCancelled
                PasswordTimeOut.code -> PasswordTimeOut
                NoError.code -> NoError
                else -> PasswordErrorUnknown
            }.apply { Logger.i("resulted in:" + this) }
        }
    }
}
