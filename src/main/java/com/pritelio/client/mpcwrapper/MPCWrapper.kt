/*
 * Exposes a native MPC library to Kotlin. A companion block loads the mpc_wrapper library and
 * reorders the JCA security providers. It then builds one shared MPCWrapper, which the static
 * helpers and the utility methods call into. Each instance implements NativeBridge by forwarding
 * to the bridge it was built with, and its init block reads the player and tenant ids from that
 * bridge and passes them to the native initialize. Most protocol methods are external JNI
 * functions that take a player id plus arrays of model messages and return a nullable string-keyed
 * map.
 */
package com.pritelio.client.mpcwrapper

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPCCommitments
import com.pritelio.client.mpcwrapper.models.MPCDecommitment
import com.pritelio.client.mpcwrapper.models.MPCDeltas
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.client.mpcwrapper.models.MPCMTARequest
import com.pritelio.client.mpcwrapper.models.MPCMTAResponse
import com.pritelio.client.mpcwrapper.models.MPCPoint
import com.pritelio.client.mpcwrapper.models.MPCSerializedAck
import com.pritelio.client.mpcwrapper.models.MPCShares
import com.pritelio.client.mpcwrapper.models.MPCSignatureCommitment
import com.pritelio.client.mpcwrapper.models.MPCValidationCommitments
import com.pritelio.client.mpcwrapper.models.MPCValidationData

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.Security
import java.security.cert.CertificateException
import java.util.HashMap

import kotlin.jvm.JvmStatic

import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.operator.OperatorCreationException

/**
 * The default argument comes from NativeBridge.companion.createEmptyNativeBridge. Every
 * NativeBridge member not overridden here, including getPlayerId and getTenantId used in init, is
 * forwarded to that object.
 */
class MPCWrapper(private val nativeBridge: NativeBridge = NativeBridge.companion.createEmptyNativeBridge()) :
        NativeBridge by nativeBridge {
    companion object {
        /**
         * Runs before sharedInstance is built, because companion initializers run in textual
         * order. That order matters: the instance's init calls the external initialize, which
         * needs the mpc_wrapper library to be loaded already.
         */
        init {
            System.loadLibrary("mpc_wrapper")

            // Swap the platform "BC" provider for the bundled one, then append the original provider after it
            val originalBc = Security.getProvider("BC")
            Security.removeProvider("BC")
            val bcProvider = BouncyCastleProvider()
            var providers = Security.getProviders()
            var num = providers.size
            // insertProviderAt counts positions from 1, so inserting at the current count places
            // the provider just before the last one. For example, with A, B, C left after removal,
            // the list becomes A, B, bundled, C.
            Security.insertProviderAt(bcProvider, num)
            providers = Security.getProviders()
            num = providers.size
            // The count is re-read after the first insert. With A, B, bundled, C the original goes
            // to position 4, giving A, B, bundled, original, C, so the last provider keeps its
            // final slot.
            Security.insertProviderAt(originalBc, num)
        }

        /**
         * Built with the default bridge. The statics and the get-prefixed utility methods all
         * route through this one object and its native state.
         */
        val sharedInstance: MPCWrapper = MPCWrapper()

        // Statics

        @JvmStatic fun log(level: Int, message: String) {
            sharedInstance.logMessage(level, message)
        }
        @JvmStatic fun isMobile_PlayerId(playerId: String): Boolean {
            return sharedInstance.isMobilePlayerId(playerId)
        }

        /**
         * Gives the same result as getCosigner_Id.
         */
        @JvmStatic fun playerIdFormat(playerId: String): String {
            return getCosigner_Id(playerId)
        }

        @JvmStatic fun getCosigner_Id(playerId: String): String {
            return sharedInstance.getCosignerId(playerId)
        }

        /**
         * Generates a fresh RSA key pair and lets keyPairImporter take it with a self-signed
         * certificate. It then passes the PEM of the private key, together with playerId, to the
         * native csr_request and returns that string.
         */
        @JvmStatic
        @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class, OperatorCreationException::class)
        fun createCSRRequest(playerId: String, keyPairImporter: KeyPairImporter): String {
            val privateKeyPem = sharedInstance.privateKeyForCSR(keyPairImporter)
            return sharedInstance.csr_request(playerId, privateKeyPem)
        }

        @JvmStatic fun buildObjectMetaData(publicKey: ByteArray, version: Int, mode: Int, playerIds: Array<String>, flags: Int): ByteArray? {
            return sharedInstance.buildMetaData(publicKey, version, mode, playerIds, flags)
        }

        @JvmStatic fun getInstance(): MPCWrapper {
            return sharedInstance
        }
    }

    /**
     * Reads the ids from the delegated bridge, so the bridge must already answer getPlayerId and
     * getTenantId when the wrapper is constructed. The player id goes in here as a Long, while
     * most other natives take it as a String.
     */
    init {
        initialize(getPlayerId(), getTenantId())
    }

    /**
     * Uses the first installed provider that offers RSA, so the provider order set in the
     * companion block decides which one serves this call.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun generateRsaKeyPair(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance("RSA")
        keyGen.initialize(2048)
        return keyGen.generateKeyPair()
    }

    /**
     * For any other instance, the bridge's destroyRefs runs first and then the native destroy is
     * called.
     */
    override fun destroyRefs() {
        // Prevents destruction of the shared instance
        if (this === sharedInstance) return

        nativeBridge.destroyRefs()
        destroy()
    }

    // Pointer to the native object, managed by the native library
    @Keep
    private var wrapped: Long = 0

    private external fun destroy()
    external fun initialize(playerId: Long, tenantId: String)
    private external fun getCosignerId(playerId: String): String
    private external fun isMobilePlayerId(playerId: String): Boolean

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class, OperatorCreationException::class)
    fun privateKeyForCSR(keyPairImporter: KeyPairImporter): String {
        // If toSelfSignedCertificate yields null, the importer is skipped but the private key is
        // still encoded and returned. A caller therefore gets a PEM even when nothing was
        // imported.
        val keyPair = generateRsaKeyPair()
        keyPair.toSelfSignedCertificate("ExampleCo", "SHA256withRSAEncryption")?.let { certificate ->
            keyPairImporter.importKeyPair(keyPair, certificate)
        }

        val encodedPrivateKey = keyPair.private.encoded // get PKCS#8
        return encodedPrivateKey.toPem()
    }

    @VisibleForTesting
    external fun initializeForTests(playerId: String, tenantId: String)
    /**
     * The cancel calls take only the player id and return nothing. The calls after them each take
     * a player id plus the received protocol messages and return a nullable map filled by the
     * native side.
     */
    external fun cancelKeyCreation(playerId: String)
    external fun cancelSigning(playerId: String)
    external fun createSecret(playerId: String, shares: Array<MPCShares>): HashMap<String, Any>?
    external fun generateShares(playerId: String, threshold: Int, acks: Array<MPCSerializedAck>): HashMap<String, Any>?
    external fun onGammaBroadcast(playerId: String, decommitments: Array<MPCDecommitment>, acks: Array<MPCSerializedAck>): HashMap<String, Any>?
    external fun storeShareCommitments(playerId: String, shareCommitments: Array<MPCCommitments>): String?
    external fun generateShareCommitments(playerId: String, tenantId: String, playerIds: Array<String>, timestamp: Long, nonce: Long, keyType: Int): HashMap<String, Any>?
    external fun addUserRequest(playerId: String, tenantId: String, deviceId: String, playerIds: Array<String>, timestamp: Long, nonce: Long, keyType: Int, flags: Int, isExtendedKey: Boolean) : HashMap<String, Any>?

    external fun addUser(playerId: String, shares: Array<MPCShares>, timestamp: Long, keyType: Int) : HashMap<String, Any>?
    external fun onMTAMessage(playerId: String, request: Array<MPCMTARequest>) : HashMap<String, Any>?
    external fun onMTAMessageReply(playerId: String, response: Array<MPCMTAResponse>) : HashMap<String, Any>?
    external fun generateSignatureCommitment(playerId: String,
                                             tenantId: String,
                                             messageId: String,
                                             publicKeys: Array<ByteArray>,
                                             message: ByteArray,
                                             indices: Array<Array<Int>>,
                                             playerIds: Array<String>,
                                             isMessageHex: Boolean,
                                             isMessageEIP191: Boolean): HashMap<String, Any>?
    external fun storeSignatureCommitments(playerId: String, commitments: Array<MPCSignatureCommitment>, signature_index: Int) : HashMap<String, Any>?
    external fun getFinalSignature(playerId: String, points: Array<MPCPoint>) : HashMap<String, Any>?
    external fun siValidationStep1(playerId: String, signatureDeltas: Array<MPCDeltas>) : HashMap<String, Any>?
    external fun siValidationStep2(playerId: String, commitments: Array<MPCValidationCommitments>) : HashMap<String, Any>?
    external fun siValidationStep3(playerId: String, signatureValidationData: Array<MPCValidationData>) : HashMap<String, Any>?
    external fun siValidationStep4(playerId: String, commitments: Array<MPCValidationCommitments>) : HashMap<String, Any>?
    external fun siValidationStep5(playerId: String, points: Array<MPCPoint>) : HashMap<String, Any>?

    external fun onRBroadcast(playerId: String, validationDeltas: Array<MPCEDDSADecommitments>) : HashMap<String, Any>?
    external fun onSBroadcast(playerId: String, sis: Array<MPCEDDSASi>) : HashMap<String, Any>?
    external fun storeEddsaSignatureCommitments(playerId: String, commitments: Array<MPCEDDSACommitment>, signature_index: Int) : HashMap<String, Any>?
    external fun cancelMPCKeyToCMPUpgrade(playerId: String)
    /**
     * The CMP-named calls from here on take their own CMP message models rather than the MPC
     * models used above.
     */
    external fun createCMPSecret(playerId: String, proofs: Array<CMPLargeFactorsProofs>) : HashMap<String, Any>?
    external fun generateSetupCommitments(playerId: String, tenantId: String, playerIds: Array<String>, timestamp: Long, nonce: Long, keyType: Int) : HashMap<String, Any>?
    external fun storeSetupCommitments(playerId: String, commitments: Array<CMPCommitments>) : HashMap<String, Any>?
    external fun generateSetupProofs(playerId: String, decommitments: Array<CMPDecommitments>) : HashMap<String, Any>?
    external fun verifySetupProofs(playerId: String, proofs: Array<CMPProofs>) : HashMap<String, Any>?
    external fun addDeviceRequest(playerId: String, tenantId: String, deviceId: String, playerIds: Array<String>, timestamp: Long, nonce: Long, keyType: Int, flags: Int) : HashMap<String, Any>?
    external fun getSis(playerId: String, deltas: Array<CMPDeltas>) : HashMap<String, Any>?
    external fun getCMPSignature(playerId: String, signature: Array<CMPGetSignature>) : HashMap<String, Any>?
    external fun cmpAddUser(playerId: String, tenantId: String, userShares: Array<CMPShares>, nonce: Long, timestamp: Long, keyType: Int) : HashMap<String, Any>?
    external fun onCMPMTAMessage(playerId: String, requests: Array<CMPMTARequests>) : HashMap<String, Any>?
    external fun onCMPMTAMessageReply(playerId: String, reply: Array<CMPMTAResponses>) : HashMap<String, Any>?
    external fun csr_request(userId: String, pemPrivateKey: String): String
    /**
     * userShares and ignoredShares are passed as plain String arrays, unlike the model-typed
     * arrays of the other key calls.
     */
    external fun upgradeMPCKeyToCMP(playerId: String, tenantId: String, deviceId: String, userShares: Array<String>, ignoredShares: Array<String>, timestamp: Long, nonce: Long, keyType: Int, flags: Int): HashMap<String, Any>?
    external fun buildMetaData(publicKey: ByteArray, version: Int, mode: Int, playerIds: Array<String>, flags: Int): ByteArray?

    // Utility
    private external fun decodeExtendedPrivateKey(extendedPrivateKey: String) : HashMap<String, Any>?
    private external fun recoverAdditiveMpcKey(index: Int, mobileKeyShareData: ByteArray, cloudKeyShares: Array<ByteArray>) : HashMap<String, Any>?
    private external fun deriveAssetKey(privateKey: ByteArray, chainCode: ByteArray, index: Int, bip44DerivationParams: Bip44DerivationParams): ByteArray?
    private external fun encodeExtendedPrivateKey(privateKey: ByteArray, chainCode: ByteArray, index: Int): String?
    private external fun encodeExtendedPublicKey(publicKey: ByteArray, chainCode: ByteArray, index: Int): String?

    // Utility
    fun getDecodedExtendedPrivateKey(extendedPrivateKey: String) = sharedInstance.decodeExtendedPrivateKey(extendedPrivateKey)
    /**
     * Like getDecodedExtendedPrivateKey, this wrapper and the ones below call the private native
     * on sharedInstance, not on this. Results therefore come from the shared object's native
     * state, whichever instance the call is made on.
     */
    fun getRecoveredAdditiveMpcKey(index: Int, mobileKeyShareData: ByteArray, cloudKeyShares: Array<ByteArray>) = sharedInstance.recoverAdditiveMpcKey(index, mobileKeyShareData, cloudKeyShares)
    fun getDerivedAssetKey(privateKey: ByteArray, chainCode: ByteArray, index: Int, bip44DerivationParams: Bip44DerivationParams) = sharedInstance.deriveAssetKey(privateKey, chainCode, index, bip44DerivationParams)
    fun getEncodedExtendedPrivateKey(privateKey: ByteArray, chainCode: ByteArray, index: Int) = sharedInstance.encodeExtendedPrivateKey(privateKey, chainCode, index)
    fun getEncodedExtendedPublicKey(publicKey: ByteArray, chainCode: ByteArray, index: Int) = sharedInstance.encodeExtendedPublicKey(publicKey, chainCode, index)
}
