/*
 * Defines a sealed family of SDK events, each carrying an optional error plus one payload field.
 * The base class holds the error and gives a default string form. Every subclass shown overrides
 * equals, hashCode and toString. Each subclass's equality and hash use only its payload and ignore
 * the error. So two events of the same kind with equal payloads are equal even if only one carries
 * an error.
 */
package com.pritelio.sdk.events

import androidx.annotation.Keep
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.keys.KeyBackup
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyRecovery
import com.pritelio.sdk.keys.KeyTakeover
import com.pritelio.sdk.transactions.TransactionSignature

@Keep
sealed class Event(val error: PritelioError? = null) {
    /**
     * Uses the runtime simple class name, giving for example KeyBackupEvent(error=null).
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(error=${error})"
    }

    @Keep
    class JoinWalletEvent(error: PritelioError? = null,
                          val joinWalletDescriptor: JoinWalletDescriptor? = null) :
            Event(error) {
        /**
         * Only the descriptor is compared and the error is ignored. Two JoinWalletEvents with null
         * descriptors are therefore equal whatever their errors.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // This requires an exact runtime class match rather than an is-check. A null argument
            // yields a null class, which never matches, so it returns false.
            if (other?.javaClass != JoinWalletEvent::class.java) {
                return false
            }

            // The class check above guarantees this cast succeeds.
            other as JoinWalletEvent

            if (joinWalletDescriptor != other.joinWalletDescriptor) return false

            return true
        }

        override fun hashCode(): Int {
            // A null descriptor hashes to 0. This agrees with equals, since the error is left out
            // of both.
            return joinWalletDescriptor?.hashCode() ?: 0
        }

        override fun toString(): String {
            // Unlike the other subclasses, this string omits the error.
            return "${JoinWalletEvent::class.java.simpleName}(joinWalletDescriptor=${joinWalletDescriptor})"
        }
    }

    @Keep
    class KeyBackupEvent(error: PritelioError? = null,
                         val keyBackup: KeyBackup? = null) :
            Event(error) {
        /**
         * This follows the JoinWalletEvent pattern, where only keyBackup decides equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != KeyBackupEvent::class.java) {
                return false
            }

            other as KeyBackupEvent

            if (keyBackup != other.keyBackup) return false

            return true
        }

        override fun hashCode(): Int {
            // Events with a null keyBackup all hash to 0 and are all equal.
            return keyBackup?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "${KeyBackupEvent::class.java.simpleName}(keyBackup=${keyBackup}, error=${error})"
        }
    }

    @Keep
    class KeyTakeoverEvent(error: PritelioError? = null,
                           val keyTakeover: KeyTakeover? = null) :
            Event(error) {
        /**
         * Only keyTakeover is compared, and the error plays no part.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != KeyTakeoverEvent::class.java) {
                return false
            }

            other as KeyTakeoverEvent

            if (keyTakeover != other.keyTakeover) return false

            return true
        }

        override fun hashCode(): Int {
            return keyTakeover?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "${KeyTakeoverEvent::class.java.simpleName}(keyTakeover=${keyTakeover}, error=${error})"
        }
    }

    @Keep
    class KeyRecoveryEvent(error: PritelioError? = null,
                           val keyRecovery: KeyRecovery? = null) :
            Event(error) {
        /**
         * Only keyRecovery is compared, and the error plays no part.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != KeyRecoveryEvent::class.java) {
                return false
            }

            other as KeyRecoveryEvent

            if (keyRecovery != other.keyRecovery) return false

            return true
        }

        override fun hashCode(): Int {
            return keyRecovery?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "${KeyRecoveryEvent::class.java.simpleName}(keyRecovery=${keyRecovery}, error=${error})"
        }
    }

    @Keep
    class KeyCreationEvent(error: PritelioError? = null,
                           val keyDescriptor: KeyDescriptor? = null) :
            Event(error) {
        /**
         * Only keyDescriptor is compared, so a creation event with an error can equal one without.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != KeyCreationEvent::class.java) {
                return false
            }

            other as KeyCreationEvent

            if (keyDescriptor != other.keyDescriptor) return false

            return true
        }

        override fun hashCode(): Int {
            return keyDescriptor?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "${KeyCreationEvent::class.java.simpleName}(keyDescriptor=${keyDescriptor}, error=${error})"
        }
    }

    @Keep
    class TransactionSignatureEvent(error: PritelioError? = null,
                                    val transactionSignature: TransactionSignature) :
            Event(error) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != TransactionSignatureEvent::class.java) {
                return false
            }

            other as TransactionSignatureEvent

            if (transactionSignature != other.transactionSignature) return false

            return true
        }

        override fun hashCode(): Int {
            // No null fallback is needed because transactionSignature is non-nullable.
            return transactionSignature.hashCode()
        }

        override fun toString(): String {
            return "${TransactionSignatureEvent::class.java.simpleName}(transactionSignature=${transactionSignature}, error=${error})"
        }
    }
}
