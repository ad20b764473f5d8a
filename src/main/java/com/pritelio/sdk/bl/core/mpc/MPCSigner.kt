/*
 * Runs one device's part in multi-party key creation and signing: each public handler takes an
 * incoming MPCMessage for one phase, validates it, passes the extracted data to MPCWrapper and
 * returns a PayloadResponse signed with signatureProvider, whose phase names the step that
 * follows. Most handlers share one path: read the transaction id, check every inner message
 * against certificateRepository under its sender id, require that phase's field, stamp it with the
 * sender id, collect the sender ids as recipients, and throw on the first bad entry. The wrapper's
 * result goes through MPCSignerValidator.checkValidResult before it is wrapped. Apart from the
 * keys list, which createSecret and createCMPSecret fill and destroy empties, nothing here records
 * which phase a transaction is in; each handler hands the transaction id to the wrapper.
 */
package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.mpcwrapper.models.toPlayerIds
import com.pritelio.sdk.bl.core.storage.models.DeviceModel
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.testframework.fortests.signerInitialized
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.MPCAck
import com.pritelio.client.mpcwrapper.models.MPCDecommitment
import com.pritelio.client.mpcwrapper.models.MPCSerializedAck
import com.pritelio.client.mpcwrapper.models.MPCShares
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.MPCPoint
import com.pritelio.client.mpcwrapper.models.MPCMTARequest
import com.pritelio.client.mpcwrapper.models.MPCMTAResponse
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.base.zeroBytes
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.takeover.TakeoverData
import com.pritelio.client.mpcwrapper.models.MPCDeltas
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.client.mpcwrapper.models.MPCValidationCommitments
import com.pritelio.client.mpcwrapper.models.MPCValidationData
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.MPCCommitments
import com.pritelio.client.mpcwrapper.models.MPCSignatureCommitment

// Handles MPC messages and builds signed responses for them.
class MPCSigner(context: Context,
                val deviceId: String,
                val mpcWrapper: MPCWrapper,
                private val signatureProvider: KeyedSignatureProvider,
                private val certificateRepository: CertificateRepository) {

    /**
     * Sender id written into every MPCResponse this signer builds. It is set once in init from
     * deviceId through DeviceModel.getPlayerId, so it stays fixed for the signer's life.
     */
    val playerId: String

    /**
     * Holds the key material produced here. createSecret and createCMPSecret each append one
     * MPCKey per finished key generation, keyed by its transaction, and only destroy removes
     * entries, so repeated key generations accumulate until then.
     */
    private var keys = ArrayList<MPCKey>()
    /**
     * Becomes true only in destroy and is never reset. The private setter stops callers from
     * clearing it, and none of the handlers here read it.
     */
    var isDestroyed: Boolean = false
        private set

    /**
     * Returns the live keys list itself, not a copy. The caller therefore sees later additions, a
     * destroy call empties what it holds, and any changes the caller makes land in this signer's
     * list.
     */
    fun getPairToBackUp(): ArrayList<MPCKey> = keys

    /**
     * playerId is a val without an initializer, so it must be assigned here before any handler can
     * build a response.
     */
    init {
        playerId = DeviceModel.getPlayerId(deviceId)
        signerInitialized("DEFAULT_TENANT_ID")
    }

    /**
     * Starts adding a device to an existing key. It needs a non-empty keyId, newKeyId and
     * newPlayers, asks the wrapper for shares of keyId aimed at the new player set, and replies
     * under newKeyId with phase CMP_ADD_USER. The algorithm check runs before the empty-field
     * test, so a bad algorithm is reported even when fields are also missing.
     */
    fun addDeviceRequest(mpcMessage: MPCMessage): PayloadResponse {
        val details = MPCSignerValidator.checkForMessageDetails(mpcMessage)
        MPCSignerValidator.checkValidAlgorithm(details.algorithm)
        if(details.keyId.isEmpty() || details.newKeyId.isEmpty() || details.newPlayers.isEmpty()){
            throw InvalidData("missing parameters")
        }

        // Player ids are built from the new player list together with newKeyId. The same list goes
        // to the wrapper and becomes the response recipients, so the shares go to exactly the
        // players they were made for.
        val playerIds = details.newPlayers.toPlayerIds(details.newKeyId)
        // The wrapper gets the algorithm twice: once as the raw value from the message and once as
        // the matching SignatureAlgorithm's cppAlgorithmIndex.
        val shares = mpcWrapper.addDeviceRequest(details.keyId, "DEFAULT_TENANT_ID", details.newKeyId, playerIds.toTypedArray(),
                details.t,
                details.ttl,
                details.algorithm,
                SignatureAlgorithm.fromAlgorithm(details.algorithm).cppAlgorithmIndex
        )

        MPCSignerValidator.checkValidResult(shares)

        val response = MPCResponse(playerId, details.newKeyId, Phase.CMP_ADD_USER, shares, playerIds.toTypedArray())
        return PayloadResponse(response).signed(signatureProvider)
    }

    @Throws(InvalidData::class)
    fun cancelSigning(mpcMessage: MPCMessage) {
        // Only the transaction id is read from the message. No inner message is checked before the
        // wrapper is told to cancel signing for that id.
        val origTxId = MPCSignerValidator.getTransaction(mpcMessage)

        mpcWrapper.cancelSigning(origTxId)
    }

    /**
     * Collects the CMP shares sent for a key being extended and feeds them to the wrapper in one
     * call. All inner messages must agree on algorithm, t and ttl: the first message fixes each
     * value and any later mismatch throws, so t values 2, 2, 3 fail on the third message. The
     * reply goes to every player named in any share map, not only to the senders.
     */
    suspend fun cmpAddUser(mpcMessage: MPCMessage): PayloadResponse {
        val txId = MPCSignerValidator.getTransaction(mpcMessage)
        val messages = MPCSignerValidator.getInnerMessages(mpcMessage)
        // A value of -1 marks t and ttl as not yet taken from a message, and the first inner
        // message replaces it. With no inner messages both stay -1 and are passed on unchanged.
        var t = -1L
        var ttl = -1L
        val players = HashSet<String>()
        val shares = ArrayList<CMPShares>()

        // UNKNOWN plays the same not-yet-set role for the algorithm.
        var algorithm = SignatureAlgorithm.UNKNOWN
        messages.forEach { (nestedKeyId, message) ->
            MPCSignerValidator.checkValidMessage(nestedKeyId, message, certificateRepository)
            val currentShares = message.cmpShares
            if (currentShares == null) {
                throw InvalidData("missing shares")
            }
            // An algorithm value of 0 is read as MPC_CMP_ECDSA_SECP256K1, so shares carrying 0 are
            // treated as that algorithm before they are validated and compared.
            val currentAlgorithm = currentShares.algorithm.let { if (it == 0) SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.index else it }

            MPCSignerValidator.checkValidAlgorithm(currentAlgorithm)
            if (algorithm == SignatureAlgorithm.UNKNOWN) {
                algorithm = SignatureAlgorithm.fromAlgorithm(currentAlgorithm)
            } else if (algorithm != SignatureAlgorithm.fromAlgorithm(currentAlgorithm)) {
                throw WrongAlgorithm(algorithm.index)
            }

            if (t == -1L) {
                t = currentShares.t
            } else if (t != currentShares.t) {
                throw InvalidData("unexpected t:${currentShares.t}, expected t:$t")
            }

            if (ttl == -1L) {
                ttl = currentShares.ttl
            } else if (ttl != currentShares.ttl) {
                throw InvalidData("unexpected ttl:${currentShares.ttl}, expected ttl:$ttl")
            }

            // Each share set is stamped with the id it arrived under, which overwrites any keyId
            // the message itself carried.
            currentShares.keyId = nestedKeyId
            shares.add(currentShares)
            // players is a set, so a player listed in several share maps becomes a recipient only
            // once. The recipient order follows the HashSet, not the message order.
            currentShares.shares.forEach { (playerId, _) -> players.add(playerId) }
        }

        val results = mpcWrapper.cmpAddUser(txId, "DEFAULT_TENANT_ID", shares.toTypedArray(), t, ttl, algorithm.cppAlgorithmIndex)
        MPCSignerValidator.checkValidResult(results)

        // The reply moves to STORE_CMP_SETUP_COMMITMENTS, the same phase startSetup sends for a
        // CMP key, so adding a user joins the regular CMP setup phases from this point.
        val response = MPCResponse(playerId, txId, Phase.STORE_CMP_SETUP_COMMITMENTS, results, players.toTypedArray())
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Each sender's CMPMTARequests must be present and pass isValid. It is tagged with the sender
     * id and passed to the wrapper's onCMPMTAMessage, and the answer goes back to the same senders
     * as CMP_ONLINE_MTA_RESPONSE.
     */
    suspend fun cmpMTARequest(mpcMessage: MPCMessage): PayloadResponse {
        val txId = MPCSignerValidator.getTransaction(mpcMessage)
        val messages = MPCSignerValidator.getInnerMessages(mpcMessage)
        val requests = ArrayList<CMPMTARequests>()
        val keyIds = arrayListOf<String>()

        var version = MPC_MIN_VERSION.toInt()
        messages.forEach{ (keyId, message) ->
            MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)
            // checkVersion runs for every message, so any exception it raises stops the whole
            // batch before the wrapper is called.
            version = MPCSignerValidator.checkVersion(message)
            val request = message.cmpMtaRequests?: throw InvalidData("Missing cmpMtaRequests")
            if(!request.isValid()) {
                throw InvalidData("Missing cmpMtaRequests")
            }
            request.keyId = keyId
            requests.add(request)
            keyIds.add(keyId)
        }

        val results = mpcWrapper.onCMPMTAMessage(txId, requests.toTypedArray())
        MPCSignerValidator.checkValidResult(results)

        val response = MPCResponse(playerId, txId, Phase.CMP_ONLINE_MTA_RESPONSE, results, keyIds.toTypedArray())
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Follows the same pattern as cmpMTARequest, but for the replies. Every sender's
     * CMPMTAResponses must exist and be valid; onCMPMTAMessageReply then combines them, and the
     * result moves the transaction to CMP_ONLINE_MTA_VERIFY.
     */
    suspend fun cmpMTAResponse(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        var version = MPC_MIN_VERSION.toInt()
        val cmpMTAResponses: ArrayList<CMPMTAResponses> = arrayListOf()
        val keyIds: ArrayList<String> = arrayListOf()

        innerMessages.forEach { (keyId, payload) ->
            MPCSignerValidator.checkValidMessage(keyId, payload, certificateRepository)
            version = MPCSignerValidator.checkVersion(payload)
            val payloads = payload.cmpMTAResponses ?: throw InvalidData("Missing cmpMTAResponses")
            // Valid responses are tagged and collected. An invalid one throws with the same text
            // as a missing one, so the two cases cannot be told apart from the error message.
            if (payloads.isValid()) {
                payloads.keyId = keyId
                cmpMTAResponses.add(payloads)
                keyIds.add(keyId)
            } else throw InvalidData("Missing cmpMTAResponses")
        }

        val result = mpcWrapper.onCMPMTAMessageReply(transaction, cmpMTAResponses.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        return PayloadResponse(MPCResponse(phase = Phase.CMP_ONLINE_MTA_VERIFY,
            payload = result,
            transaction = transaction,
            playerId = playerId,
            recipients = keyIds.toTypedArray())).signed(signatureProvider)
    }

    /**
     * Gathers the CMP deltas of every sender, asks the wrapper for this player's signature parts
     * through getSis, and replies with GET_CMP_SIGNATURE.
     */
    suspend fun cmpMTAVerify(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        var version = MPC_MIN_VERSION.toInt()
        val deltas: ArrayList<CMPDeltas> = arrayListOf()
        val keyIds: ArrayList<String> = arrayListOf()

        innerMessages.forEach { (keyId: String, payload: MPCInnerMessages) ->
            MPCSignerValidator.checkValidMessage(keyId, payload, certificateRepository)
            version = MPCSignerValidator.checkVersion(payload)
            val cmpDeltas = payload.cmpDeltas
            // A null delta set and an invalid one fail in the same way.
            if (cmpDeltas == null || !cmpDeltas.isValid())
                throw InvalidData("Missing cmpDeltas")
            cmpDeltas.keyId = keyId
            deltas.add(cmpDeltas)
            keyIds.add(keyId)
        }

        // The transaction id is passed as the wrapper's playerId argument; getCMPSignature and
        // getSignature pass it the same way.
        val result = mpcWrapper.getSis(playerId = transaction, deltas = deltas.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        return PayloadResponse(MPCResponse(phase = Phase.GET_CMP_SIGNATURE,
            payload = result,
            transaction = transaction,
            playerId = playerId,
            recipients = keyIds.toTypedArray())).signed(signatureProvider)
    }

    /**
     * Last step of CMP key creation. It requires each sender's large-factor proofs, asks the
     * wrapper to create the secret, and stores the resulting key in keys. Unlike the other
     * handlers it returns nothing, so no reply message is produced for this phase.
     */
    suspend fun createCMPSecret(message: MPCMessage) {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        val keyIds: ArrayList<String> = arrayListOf()
        val largeFactorsProofs: ArrayList<CMPLargeFactorsProofs> = arrayListOf()
        innerMessages.forEach { (keyId, payload) ->
            MPCSignerValidator.checkValidMessage(keyId, payload, certificateRepository)
            val lFactorsProofs =
                payload.largeFactorsProofs ?: throw InvalidData("Missing largeFactorsProofs")
            lFactorsProofs.keyId = keyId
            largeFactorsProofs.add(lFactorsProofs)
            keyIds.add(keyId)
        }

        val cmpResponse = mpcWrapper.createCMPSecret(transaction, largeFactorsProofs.toTypedArray())
        MPCSignerValidator.checkValidResult(cmpResponse)
        // The wrapper result must be a non-empty map holding pubkey, privkey and algorithm. Any
        // missing entry raises InvalidResponse.INSTANCE, and nothing is added to keys.
        if (cmpResponse!!.isEmpty()
            || !cmpResponse.containsKey("pubkey")
            || !cmpResponse.containsKey("privkey")
            || !cmpResponse.containsKey("algorithm")
        ) throw InvalidResponse.INSTANCE
        // privkey arrives as a hex string and is stored as bytes, while pubkey stays a string. The
        // as casts throw ClassCastException if the map holds other types.
        val privateKey = (cmpResponse["privkey"] as String).fromHexString()
        val publicKey = cmpResponse["pubkey"] as String
        // The wrapper's numeric algorithm is translated into the CMP algorithm enum and stored by
        // its index.
        val algorithm =
            MPCSignerValidator.cppMpcAlgorithmToCmpAlgorithm(cmpResponse["algorithm"] as Int)

        // Auxiliary keys and metadata are read back from the wrapper's storage under this
        // transaction, which also becomes the key's transaction.
        val auxiliaryKeys =
            mpcWrapper.loadData(MPCNameSpace.AuxiliaryKeys.namespace, transaction)
        val metaData =
            mpcWrapper.loadData(MPCNameSpace.MetaData.namespace, transaction)
        keys.add(MPCKey(
            transaction = transaction,
            privateKeyData = privateKey,
            publicKey = publicKey,
            algorithm = algorithm.index,
            auxiliaryKey = auxiliaryKeys,
            metaData = metaData
        ))
    }

    /**
     * Ends non-CMP key creation. Every sender's shares are required and tagged, the wrapper builds
     * the secret from them, the key is stored in keys, and an ack goes back to the senders with
     * phase GENERATE_SHARES_ACK. The result map must also carry ack, one entry more than
     * createCMPSecret requires.
     */
    suspend fun createSecret(mpcMessage: MPCMessage): PayloadResponse {
        val txId: String = MPCSignerValidator.getTransaction(mpcMessage)
        val messages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(mpcMessage)
        val keyIds: ArrayList<String> = arrayListOf()
        val sharesList: ArrayList<MPCShares> = arrayListOf()
        messages.forEach { (keyId: String, message: MPCInnerMessages) ->
            MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)
            val shares = message.shares ?: throw InvalidData("Missing shares")
            shares.keyId = keyId
            sharesList.add(shares)
            keyIds.add(keyId)
        }
        val result = mpcWrapper.createSecret(txId, sharesList.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        if (result!!.isEmpty() || !result.containsKey("pubkey") || !result.containsKey("privkey") || !result.containsKey("ack") || !result.containsKey("algorithm")) {
            throw InvalidResponse.INSTANCE
        }
        // The key is added to keys before the response is built, so it stays stored even if
        // building or signing the reply fails afterwards.
        val privKey = (result["privkey"] as String).fromHexString()
        keys.add(
            MPCKey(
                txId,
                privKey,
                result["pubkey"] as String,
                MPCSignerValidator.cppMpcAlgorithmToMpcAlgorithm(result["algorithm"] as Int).index
            )
        )
        // keyId reuses the transaction id.
        val response = MPCResponse(
            playerId = playerId,
            transaction = txId,
            phase = Phase.GENERATE_SHARES_ACK,
            payload = MPCAck(
                ack = result["ack"] as String,
                keyId = txId
            ),
            recipients = keyIds.toTypedArray()
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Clears stored keys, marks the signer destroyed and asks the wrapper to drop its references,
     * in that order. The handlers do not check isDestroyed themselves.
     */
    fun destroy() {
        keys.clear()
        isDestroyed = true
        mpcWrapper.destroyRefs()
    }

    /**
     * Handles the gamma broadcast step of non-CMP signing, where each sender must supply valid
     * signature decommitments with a non-empty ack. Decommitments from all senders are flattened
     * into one array while acks stay one per sender. For example, two senders with three
     * decommitments each give the wrapper six decommitments and two acks.
     */
    suspend fun gammaBroadcast(mpcMessage: MPCMessage): PayloadResponse {
        val txId: String = MPCSignerValidator.getTransaction(mpcMessage)
        val messages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(mpcMessage)
        val decommitments: ArrayList<MPCDecommitment> = arrayListOf()
        val acks: ArrayList<MPCSerializedAck> = arrayListOf()
        val keyIds: ArrayList<String> = arrayListOf()

        messages.forEach { (keyId: String, message: MPCInnerMessages) ->
            MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)
            val signatureDecommitments = message.signatureDecommitments ?: throw InvalidData("Missing signature decommitments")
            if (!signatureDecommitments.isValid()) {
                throw InvalidData("Missing signature decommitments")
            }
            if (signatureDecommitments.ack.isEmpty()) {
                throw InvalidData("Missing signature acks")
            }
            // The sender id is set on the container. The individual decommitments copied out below
            // are added as they are.
            signatureDecommitments.keyId = keyId
            signatureDecommitments.decommitments.forEach { entry ->
                decommitments.add(entry)
            }
            // Each ack is serialized from its container and paired with the sender id explicitly,
            // because the acks array carries no other link to the sender.
            acks.add(MPCSerializedAck(ack = signatureDecommitments.serializedAck(), keyId = keyId))
            keyIds.add(keyId)
        }
        val result = mpcWrapper.onGammaBroadcast(txId, decommitments.toTypedArray(), acks.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        val response = MPCResponse(
            playerId = playerId,
            transaction = txId,
            phase = Phase.MTA_REQUEST,
            payload = result,
            recipients = keyIds.toTypedArray()
        )
        return PayloadResponse(response).signed(signatureProvider)

    }

    /**
     * Takes every sender's CMP setup decommitments, which must be present and valid, and asks the
     * wrapper for setup proofs. The reply carries phase VERIFY_SETUP_PROOFS to the same senders.
     */
    suspend fun generateCMPSetupProofs(mpcMessage: MPCMessage): PayloadResponse {
        val txId: String = MPCSignerValidator.getTransaction(mpcMessage)
        val messages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(mpcMessage)
        val decommitments: ArrayList<CMPDecommitments> = arrayListOf()
        val keyIds: ArrayList<String> = arrayListOf()
        messages.forEach { (keyId: String, message: MPCInnerMessages) ->
            MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)
            val cmpDecommitments = message.cmpDecommitments ?: throw InvalidData("Missing decommitments")
            if (!cmpDecommitments.isValid()) {
                throw InvalidData("Missing decommitments")
            }
            cmpDecommitments.keyId = keyId
            decommitments.add(cmpDecommitments)
            keyIds.add(keyId)
        }
        val result = mpcWrapper.generateSetupProofs(txId, decommitments.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        val response = MPCResponse(
            playerId = playerId,
            transaction = txId,
            phase = Phase.VERIFY_SETUP_PROOFS,
            payload = result,
            recipients = keyIds.toTypedArray()
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Final CMP signing step. It combines all senders' cmpSignatures through the wrapper and
     * replies with SIGNATURE, the same closing phase used by getSignature and sBroadcast.
     */
    suspend fun getCMPSignature(message: MPCMessage): PayloadResponse {
        val txKeyId = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        val cmpSignatures = mutableListOf<CMPGetSignature>()
        val keysIds = mutableListOf<String>()
        var version = MPC_MIN_VERSION.toInt()
        for (entry in innerMessages) {
            MPCSignerValidator.checkValidMessage(
                playerId = entry.key,
                message = entry.value,
                certificateRepository = certificateRepository
            )
            version = MPCSignerValidator.checkVersion(entry.value)

            val cmpSignature = entry.value.cmpSignatures
                ?: throw InvalidData("Missing cmpSignatures")
            if (!cmpSignature.isValid()) {
                throw InvalidData("Missing cmpSignatures")
            }
            cmpSignature.keyId = entry.key
            cmpSignatures.add(cmpSignature)
            keysIds.add(entry.key)
        }

        val result = mpcWrapper.getCMPSignature(
            playerId = txKeyId,
            signature = cmpSignatures.toTypedArray()
        )
        MPCSignerValidator.checkValidResult(result)
        return PayloadResponse(
            MPCResponse(
                playerId = playerId,
                transaction = txKeyId,
                phase = Phase.SIGNATURE,
                payload = result,
                recipients = keysIds.toTypedArray()
            )
        ).signed(
            signatureProvider
        )
    }

    /**
     * Turns the acks received for a transaction into share generation. Each sender must supply an
     * ack, which is serialized and tagged with the sender id, and the result of the wrapper's
     * generateShares is sent back as phase CREATE_SECRET.
     */
    suspend fun getShares(message: MPCMessage): PayloadResponse {
        val txKeyId = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        val acks = mutableListOf<MPCSerializedAck>()
        val keysIds = mutableListOf<String>()
        val signatureAlgorithm = SignatureAlgorithm.UNKNOWN
        for (entry in innerMessages) {
            MPCSignerValidator.checkValidMessage(
                playerId = entry.key,
                message = entry.value,
                certificateRepository = certificateRepository
            )
            val ack = entry.value.ack
                ?: throw InvalidData("Missing acks")

            acks.add(
                MPCSerializedAck(
                    ack = ack.toSeralizedData(),
                    keyId = entry.key
                )
            )
            keysIds.add(entry.key)
        }
        val result = mpcWrapper.generateShares(
            txKeyId,
            signatureAlgorithm.index,
            acks.toTypedArray()
        )
        MPCSignerValidator.checkValidResult(result)
        return PayloadResponse(
            MPCResponse(
                playerId = playerId,
                transaction = txKeyId,
                phase = Phase.CREATE_SECRET,
                payload = result,
                recipients = keysIds.toTypedArray()
            )
        ).signed(
            signatureProvider
        )
    }

    /**
     * Combines each sender's points into the final signature through getFinalSignature. Points are
     * only checked for null here, and the reply closes the flow with phase SIGNATURE.
     */
    suspend fun getSignature(message: MPCMessage): PayloadResponse {
        val txKeyId = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        val keysIds = mutableListOf<String>()
        val points = mutableListOf<MPCPoint>()
        for (entry in innerMessages) {
            MPCSignerValidator.checkValidMessage(
                playerId = entry.key,
                message = entry.value,
                certificateRepository = certificateRepository
            )
            val point = entry.value.points
                ?: throw InvalidData("missing points")
            point.keyId = entry.key
            points.add(point)
            keysIds.add(entry.key)
        }

        val result = mpcWrapper.getFinalSignature(
            playerId = txKeyId,
            points = points.toTypedArray()
        )
        MPCSignerValidator.checkValidResult(result)
        return PayloadResponse(
            MPCResponse(
                playerId = playerId,
                transaction = txKeyId,
                phase = Phase.SIGNATURE,
                payload = result,
                recipients = keysIds.toTypedArray()
            )
        ).signed(
            signatureProvider
        )
    }

  /**
   * Handle takeover message
   */
  internal suspend fun handleTakeoverMessage(message: MPCMessage, rsaPreference: RSAMemoryPasswordCryptoPreference): TakeoverData {
    // An empty string means no chain code has been seen yet. The first message's chain code fills
    // it and every later one must match exactly, so chain codes a, a pass while a, b throw on the
    // second message.
    var deviceChainCode = ""
    // Maps each share key to the set of hex strings decrypted for it. A key that appears in
    // several messages gathers its distinct values, and an identical value is kept only once.
    val decryptData = HashMap<String, HashSet<String>>()
    // get keys payload from message
    val messages = MPCSignerValidator.getInnerMessages(message).entries.iterator()

    while (messages.hasNext()) {
      // This message shadows the method parameter for the rest of the loop body; from here on it
      // is one sender's inner message.
      val (keyId, message) = messages.next()
      // verify message
      MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)

      // check player shares
      if (null == message.playerShares || !message.playerShares!!.isValid) {
        // Shares that are missing or fail isValid reject the whole takeover, even when other
        // senders' shares are fine.
        throw InvalidData("Missing playerShares")
      }

      // check chainCodes
      if (message.chaincode?.chaincode.isNullOrEmpty()) {
        // A null chaincode object and an empty chain code string both count as missing.
        throw InvalidData("Missing chainCode")
      }
      // After the check above passes the chain code is present and non-empty, so this block runs
      // for every accepted message.
      message.chaincode?.chaincode?.let {
        if (deviceChainCode.isNotEmpty() && deviceChainCode != it) {
          throw InvalidData("ChainCodes are not identical. $deviceChainCode vs $it")
        }
        deviceChainCode = it
      }

      // recover shares keys for key
      message.playerShares?.playerShares?.forEach {
        // set recovering data for encryption key
        rsaPreference.setEncryptedValue(
          it.value.fromHexString(),
          it.key,
          ByteArray(16).zeroBytes(),
          ByteArray(16).zeroBytes()
        )

        val password = "".toCharArray()

        // Reads the value back under the same share key. Inside the let, result is the read
        // outcome while it is still the share entry from the enclosing forEach.
        rsaPreference.value(it.key, password)
          // decrypt data
          .let { result ->
            val res = result.result as ByteArray?
            if (result.error == null && res != null && !res.isZeroBytes()) {
              // result is valid
              val decrypted = res.toHexString()
              // A read counts only if it has no error and a non-null, not all-zero byte result;
              // such a result is stored as hex under the share key.
              decryptData.getOrPut(it.key, { HashSet() }).add(decrypted)
            } else {
              // A share that fails here is only logged, so one bad share does not stop the others;
              // the method fails only when none succeed.
              Logger.e("$deviceId - recovering value is not valid, result:${result.result}")
              Logger.e("$deviceId - error:${result.error}")
              Logger.e("$deviceId - result is empty - result:${res?.toHexString()}")
            }
          }
      }
    }

    // no share could be decrypted
    if (decryptData.isEmpty()) {
      // Thrown only when no share from any sender could be decrypted. Partial success still
      // returns TakeoverData with whatever was recovered.
      throw FailedToDecryptData("No decrypted cloud player shares")
    }
    return TakeoverData(deviceChainCode, decryptData)
  }

  /**
   * Handle MTA request
   */
  suspend fun mtaRequest(message: MPCMessage): PayloadResponse {
    val transaction = MPCSignerValidator.getTransaction(message)
    val items = MPCSignerValidator.getInnerMessages(message)

    val messages: MutableList<MPCMTARequest> = ArrayList()
    val keyIds: MutableList<String> = ArrayList()

    // Each sender's MTA request must be present and valid. It is tagged with the sender id, the
    // same object is both collected and sent, and the answer is addressed back to the senders
    // under phase MTA_RESPONSE.
    items.entries.forEach {
      MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
      if (it.value.mtaRequest == null || !it.value.mtaRequest!!.isValid()) {
        throw InvalidData("missing mta request")
      }
      it.value.mtaRequest!!.keyId = it.key
      messages.add(it.value.mtaRequest!!)
      keyIds.add(it.key)
    }
    // let the MPC wrapper process the MTA requests
    val res = mpcWrapper.onMTAMessage(transaction, messages.toTypedArray())

    MPCSignerValidator.checkValidResult(res)

    val response = MPCResponse(
      playerId = playerId,
      transaction = transaction,
      phase = Phase.MTA_RESPONSE,
      payload = res,
      recipients = keyIds.toTypedArray()
    )
    return PayloadResponse(response).signed(signatureProvider)
  }

  /**
   * Handle MTA response
   */
  suspend fun mtaResponse(message: MPCMessage): PayloadResponse {
    val transaction = MPCSignerValidator.getTransaction(message)
    val items = MPCSignerValidator.getInnerMessages(message)

    val messages: MutableList<MPCMTAResponse> = ArrayList()
    val keyIds: MutableList<String> = ArrayList()

    // Mirrors mtaRequest for replies. Each sender's valid MTA response is tagged and collected,
    // and the wrapper's result moves the transaction into SIG_VALIDATION_STEP_1, the first of five
    // validation steps.
    items.entries.forEach {
      MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
      if (it.value.mtaResponse == null || !it.value.mtaResponse!!.isValid()) {
        throw InvalidData("missing mta response")
      }
      it.value.mtaResponse!!.keyId = it.key
      messages.add(it.value.mtaResponse!!)
      keyIds.add(it.key)
    }

    // let the MPC wrapper process the MTA responses
    val res = mpcWrapper.onMTAMessageReply(transaction, messages.toTypedArray())

    MPCSignerValidator.checkValidResult(res)

    val response = MPCResponse(
      playerId = playerId,
      transaction = transaction,
      phase = Phase.SIG_VALIDATION_STEP_1,
      payload = res,
      recipients = keyIds.toTypedArray()
    )
    return PayloadResponse(response).signed(signatureProvider)
  }

    /**
     * First EDDSA round after the commitments. Each sender's decommitments must be present and
     * valid, and the wrapper's answer is passed on as S_BROADCAST.
     */
    suspend fun rBroadcast(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)

        val keyIds: MutableList<String> = arrayListOf()
        // mapNotNull never drops an entry here, because every path either throws or returns the
        // decommitments object from apply. The array therefore lines up one to one with keyIds, in
        // map iteration order.
        val rsPerSignature: Array<MPCEDDSADecommitments> = MPCSignerValidator.getInnerMessages(message).mapNotNull { (keyId, mpcMessage) ->
            MPCSignerValidator.checkValidMessage(keyId, mpcMessage, certificateRepository)
            val mpcEDDSADecommitments = mpcMessage.mpcEDDSADecommitments
                ?: throw InvalidData("Missing Rs")
            if (!mpcEDDSADecommitments.isValid())
                throw InvalidData("Missing Rs")

            // keyIds is filled inside the mapping lambda, so an exception on a later sender leaves
            // it only partly filled. The list is local, so it is discarded along with the
            // exception.
            keyIds += keyId
            mpcEDDSADecommitments.apply {
                this.keyId = keyId
            }
        }.toTypedArray()

        val result = mpcWrapper.onRBroadcast(
            transaction,
            rsPerSignature
        )

        MPCSignerValidator.checkValidResult(result)

        return PayloadResponse(
            MPCResponse(
                playerId = playerId,
                transaction = transaction,
                phase = Phase.S_BROADCAST,
                payload = result,
                recipients = keyIds.toTypedArray()
            )
        ).signed(signatureProvider)
    }

    /**
     * Second EDDSA round. Each sender's s_i values must be present and valid, and the wrapper's
     * answer completes the EDDSA flow with phase SIGNATURE.
     */
    suspend fun sBroadcast(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)

        val keyIds: MutableList<String> = arrayListOf()
        val sPerSignature: Array<MPCEDDSASi> = MPCSignerValidator.getInnerMessages(message).mapNotNull { (keyId, mpcMessage) ->
            MPCSignerValidator.checkValidMessage(keyId, mpcMessage, certificateRepository)
            val mpcEDDSAsi = mpcMessage.mpcEDDSASi
                ?: throw InvalidData("Missing s_i")
            if (!mpcEDDSAsi.isValid())
                throw InvalidData("Missing s_i")

            keyIds += keyId
            mpcEDDSAsi.apply {
                this.keyId = keyId
            }
        }.toTypedArray()

        val result = mpcWrapper.onSBroadcast(
            transaction,
            sPerSignature
        )

        MPCSignerValidator.checkValidResult(result)

        return PayloadResponse(
            MPCResponse(
                phase = Phase.SIGNATURE,
                playerId = playerId,
                transaction = transaction,
                payload = result,
                recipients = keyIds.toTypedArray()
            )
        ).signed(signatureProvider)

    }

    /**
     * Starts the five-step signature validation with each sender's deltas, which are checked for
     * presence and validity, and replies with SIG_VALIDATION_STEP_2. Steps 1 to 4 each pass one
     * inner-message field to the matching siValidationStep call and name the next step as the
     * phase; step 5 hands off to GET_SIGNATURE.
     */
    suspend fun sigValidationStep1(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)
        val keyIds: MutableList<String> = arrayListOf()
        val deltasPerSignature: Array<MPCDeltas> = MPCSignerValidator.getInnerMessages(message).mapNotNull { (keyId, mpcMessage) ->
            MPCSignerValidator.checkValidMessage(keyId, mpcMessage, certificateRepository)

            val deltas = mpcMessage.deltas
                ?: throw InvalidData("missing deltas")
            if (!deltas.isValid())
                throw InvalidData("missing deltas")

            keyIds += keyId
            deltas.apply {
                this.keyId = keyId
            }
        }.toTypedArray()
        val result = mpcWrapper.siValidationStep1(
            transaction,
            deltasPerSignature
        )
        MPCSignerValidator.checkValidResult(result)
        return PayloadResponse(
            MPCResponse(
                phase = Phase.SIG_VALIDATION_STEP_2,
                playerId = playerId,
                transaction = transaction,
                payload = result,
                recipients = keyIds.toTypedArray()
            )
        ).signed(signatureProvider)
    }

    @Throws(Exception::class)
    suspend fun sigValidationStep2(message: MPCMessage): PayloadResponse {
        // Step 2 reads validationCommitments from each sender. Step 4 reads the same field, so the
        // two differ only in the wrapper call and in the phase they name next.
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(message)

        val keysIds: MutableList<String> = ArrayList()
        val commitmentsData: MutableList<MPCValidationCommitments> = ArrayList()

        for ((keyId, innerMessage) in innerMessages) {

            MPCSignerValidator.checkValidMessage(keyId, innerMessage, certificateRepository)

            if (innerMessage.validationCommitments == null || !innerMessage.validationCommitments!!.isValid()) {
                throw InvalidData("missing validationCommitments")
            }
            innerMessage.validationCommitments!!.keyId = keyId
            commitmentsData.add(innerMessage.validationCommitments!!)
            keysIds.add(keyId)
        }

        val wrapperResponse = mpcWrapper.siValidationStep2(transaction, commitmentsData.toTypedArray())

        MPCSignerValidator.checkValidResult(wrapperResponse)

        val nextMessage = MPCResponse(playerId, transaction, Phase.SIG_VALIDATION_STEP_3, wrapperResponse, keysIds.toTypedArray())

        return PayloadResponse(nextMessage).signed(this.signatureProvider)
    }

    @Throws(Exception::class)
    suspend fun sigValidationStep3(message: MPCMessage): PayloadResponse {
        // Only step 3 reads validationData; a null or invalid entry from any sender aborts the
        // step.
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(message)


        val keysIds: MutableList<String> = ArrayList()
        val validationsData: MutableList<MPCValidationData> = ArrayList()

        for ((keyId, innerMessage) in innerMessages) {

            MPCSignerValidator.checkValidMessage(keyId, innerMessage, certificateRepository)

            if (innerMessage.validationData == null || !innerMessage.validationData!!.isValid()) {
                throw InvalidData("missing validationData")
            }

            innerMessage.validationData!!.keyId = keyId
            validationsData.add(innerMessage.validationData!!)
            keysIds.add(keyId)
        }

        val wrapperResponse = mpcWrapper.siValidationStep3(transaction, validationsData.toTypedArray())

        MPCSignerValidator.checkValidResult(wrapperResponse)

        val nextMessage = MPCResponse(playerId, transaction, Phase.SIG_VALIDATION_STEP_4, wrapperResponse, keysIds.toTypedArray())

        return PayloadResponse(nextMessage).signed(this.signatureProvider)
    }

    @Throws(Exception::class)
    suspend fun sigValidationStep4(message: MPCMessage): PayloadResponse {
        // Validation commitments are checked with isValid here, as in step 2, and the wrapper's
        // answer is addressed to the same senders that supplied them.
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(message)

        val keysIds: MutableList<String> = ArrayList()
        val validationsData: MutableList<MPCValidationCommitments> = ArrayList()

        for ((keyId, innerMessage) in innerMessages) {

            MPCSignerValidator.checkValidMessage(keyId, innerMessage, certificateRepository)

            if (innerMessage.validationCommitments == null || !innerMessage.validationCommitments!!.isValid()) {
                throw InvalidData("missing validationCommitments")
            }
            innerMessage.validationCommitments!!.keyId = keyId
            validationsData.add(innerMessage.validationCommitments!!)
            keysIds.add(keyId)
        }

        val wrapperResponse = mpcWrapper.siValidationStep4(transaction, validationsData.toTypedArray())
        MPCSignerValidator.checkValidResult(wrapperResponse)

        val nextMessage = MPCResponse(playerId, transaction, Phase.SIG_VALIDATION_STEP_5, wrapperResponse, keysIds.toTypedArray())

        return PayloadResponse(nextMessage).signed(this.signatureProvider)
    }

    @Throws(Exception::class)
    suspend fun sigValidationStep5(message: MPCMessage): PayloadResponse {
        // Points only need to be non-null here, the same as in getSignature, and the reply moves
        // on to GET_SIGNATURE.
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(message)

        val keysIds: MutableList<String> = ArrayList()
        val points: MutableList<MPCPoint> = ArrayList()

        for ((keyId, innerMessage) in innerMessages) {

            MPCSignerValidator.checkValidMessage(keyId, innerMessage, certificateRepository)

            if (innerMessage.points == null) {
                throw InvalidData("missing points")
            }
            innerMessage.points!!.keyId = keyId
            points.add(innerMessage.points!!)
            keysIds.add(keyId)
        }

        val wrapperResponse = mpcWrapper.siValidationStep5(transaction, points.toTypedArray())
        MPCSignerValidator.checkValidResult(wrapperResponse)

        val nextMessage = MPCResponse(playerId, transaction, Phase.GET_SIGNATURE, wrapperResponse, keysIds.toTypedArray())

        return PayloadResponse(nextMessage).signed(this.signatureProvider)
    }

    /**
     * Generates setup commitments for a CMP algorithm, or share commitments for any other algorithm,
     * and wraps them in a signed [PayloadResponse].
     *
     * @param message A [MPCMessage] to process.
     * @return A signed [PayloadResponse] containing the new commitments.
     */

    fun startSetup(message: MPCMessage): PayloadResponse {
        // keyId also serves as the transaction id of the reply. The player ids built from the
        // players list with that keyId are both the wrapper's signer set and the reply's
        // recipients.
        val payload = MPCSignerValidator.checkForMessageDetails(message)

        val algorithm = payload.algorithm
        MPCSignerValidator.checkValidAlgorithm(algorithm)
        val keyId = payload.keyId
        val threshold = payload.t
        val signers = payload.players.toPlayerIds(keyId)
        val ttl = payload.ttl

        // The algorithm reaches the wrapper in the form returned by mpcAlgorithmToCppAlgorithm,
        // while the branch below is chosen from the SignatureAlgorithm's isCMPAlgorithm flag.
        val cppAlgorithm = MPCSignerValidator.mpcAlgorithmToCppAlgorithm(algorithm)
        val signatureAlgorithm = SignatureAlgorithm.fromAlgorithm(algorithm)
        val isCMPAlgo = signatureAlgorithm.isCMPAlgorithm



        val phase: Phase
        // Both branches pass the same arguments with the fixed tenant string; they differ only in
        // the wrapper call and in the phase they name.
        val response = if(isCMPAlgo){
            val result = mpcWrapper.generateSetupCommitments(
                keyId,
                "DEFAULT_TENANT_ID",
                signers.toTypedArray(),
                threshold,
                ttl,
                cppAlgorithm
            )
            MPCSignerValidator.checkValidResult(result)
            phase = Phase.STORE_CMP_SETUP_COMMITMENTS

            MPCResponse(
                playerId = playerId,
                transaction = keyId,
                phase = phase,
                payload = result,
                recipients = signers.toTypedArray()
            )
        } else{
            val result = mpcWrapper.generateShareCommitments(
                keyId,
                "DEFAULT_TENANT_ID",
                signers.toTypedArray(),
                threshold,
                ttl,
                cppAlgorithm
            )


            MPCSignerValidator.checkValidResult(result)
            phase = Phase.STORE_SETUP_COMMITMENTS
            MPCResponse(
                playerId = playerId,
                transaction = keyId,
                phase = phase,
                payload = result,
                recipients = signers.toTypedArray()
            )
        }

        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Answers a discovery request without calling the wrapper. The reply's payload is a map
     * holding the transaction id and its discovery key ids, and no recipients argument is passed.
     */
    fun startSignersDiscovery(message: MPCMessage): PayloadResponse {
        val transaction = message.mpcTransaction
        // The device id is set before isValid runs, so the check sees the transaction with this
        // device's id. A null transaction makes the comparison null != true, which throws.
        transaction?.deviceId = deviceId
        if (transaction?.isValid() != true) {
            throw InvalidData("transaction is invalid")
        }
        val data = hashMapOf<String, Any>(
            "txId" to transaction.id,
            "discoveredKeys" to transaction.discoveryKeyIds,
        )

        val response = MPCResponse(
            playerId = playerId,
            transaction = transaction.id,
            phase = Phase.SIGNER_DISCOVERY_RESPONSE,
            payload = data,
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Begins signing for a transaction. It reads the algorithm from the payload, serializes chain
     * code, payloads and derivation paths from the transaction metadata, and asks the wrapper for
     * this player's signature commitment. A missing payload or algorithm falls back to UNKNOWN's
     * index before validation.
     */
    fun startSigning(message: MPCMessage): PayloadResponse {
        val transaction = message.mpcTransaction
        if (transaction?.isValid() != true) {
            throw InvalidData("transaction is invalid")
        }
        val algorithm = message.payload?.algorithm ?: SignatureAlgorithm.UNKNOWN.index
        MPCSignerValidator.checkValidAlgorithm(algorithm)

        val signatureAlgorithm = SignatureAlgorithm.fromAlgorithm(algorithm)

        val chainCode =
                transaction.transactionMetaData.serializedChainCode()
        val transactionPayload =
                transaction.transactionMetaData.serializedPayloads()
        val derivations =
                transaction.transactionMetaData.serializedPaths()
        // Signers are mapped by type: a cloud player's id is derived from the transaction keyId,
        // mobile and end-user players use their own id, and NONE players are dropped. The same
        // array goes to the wrapper and becomes the recipients.
        val signingSigner = transaction.players.mapNotNull {
            when (it.type) {
                MPCPlayerType.CLOUD -> it.getCloudPlayerId(transaction.keyId).toString()
                MPCPlayerType.MOBILE -> it.playerId
                MPCPlayerType.ENDUSER -> it.playerId
                MPCPlayerType.NONE -> null
            }

        }
                .toTypedArray()

        val commitments = mpcWrapper.generateSignatureCommitment(
                transaction.keyId,
                transaction.id,
                transaction.metaDataJson,
                transactionPayload,
                chainCode,
                derivations,
                signingSigner,
                signatureAlgorithm.isCMPAlgorithm,
                signatureAlgorithm.isEDDSA
        )


        MPCSignerValidator.checkValidResult(commitments)

        // CMP is tested first, so an algorithm flagged as both CMP and EDDSA takes the CMP path.
        // Otherwise EDDSA gets its own commitments phase, and every other algorithm gets
        // STORE_SIGNING_COMMITMENTS.
        val phase = if (signatureAlgorithm.isCMPAlgorithm)
            Phase.CMP_ONLINE_MTA_REQUEST
        else
            if (signatureAlgorithm.isEDDSA)
                Phase.STORE_EDDSA_SIGNING_COMMITMENTS
            else
                Phase.STORE_SIGNING_COMMITMENTS

        val response = MPCResponse(
            playerId = playerId,
            transaction = transaction.id,
            phase = phase,
            payload = commitments,
            recipients = signingSigner
        )

        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Validates the CMP setup commitments of every inner message and passes them to the MPC
     * wrapper.
     *
     * @param message A [MPCMessage] to process.
     * @return A signed [PayloadResponse] for the [Phase.GENERATE_SETUP_PROOFS] phase.
     */
    suspend fun storeCMPSetupCommitments(message: MPCMessage): PayloadResponse {
        val transactionId = MPCSignerValidator.getTransaction(message)
        val recipientsData = MPCSignerValidator.getInnerMessages(message)

        val recipients = ArrayList<String>()
        val commitments = ArrayList<CMPCommitments>()
        recipientsData.forEach {
            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
            val commitment = it.value.cmpCommitments
            // A null commitment makes isValid() evaluate to null, and null != true, so missing and
            // invalid commitments throw the same InvalidData.
            if (commitment?.isValid() != true) {
                throw InvalidData("Missing commitments")
            } else {
                commitment.keyId = it.key
                commitments.add(commitment)
                recipients.add(it.key)
            }
        }

        val retval = mpcWrapper.storeSetupCommitments(
                transactionId, commitments.toTypedArray()
        )


        MPCSignerValidator.checkValidResult(retval)
        val response = MPCResponse(
                playerId = playerId,
                transaction = transactionId,
                recipients = recipients.toTypedArray(),
                payload = retval,
                phase = Phase.GENERATE_SETUP_PROOFS
        )


        return PayloadResponse(response).signed(signatureProvider)
    }


    /**
     * Validates the EDDSA signing commitments of every inner message and passes them, together
     * with the version taken from the messages, to the MPC wrapper.
     *
     * @param message A [MPCMessage] to process.
     * @return A signed [PayloadResponse] for the [Phase.R_BROADCAST] phase.
     */

    suspend fun storeEddsaSigningCommitments(message: MPCMessage): PayloadResponse {
        val transactionId = MPCSignerValidator.getTransaction(message)
        val recipientsData = MPCSignerValidator.getInnerMessages(message)

        val commitments = ArrayList<MPCEDDSACommitment>()
        val participatingKeys = ArrayList<String>()
        // Each message's checkVersion result overwrites the previous one, so the wrapper gets the
        // version from the final inner message in map order. With messages reporting versions 2,
        // 3, 3 the wrapper gets 3; MPC_MIN_VERSION remains only when the map is empty.
        var version = MPC_MIN_VERSION.toInt()
        recipientsData.forEach {

            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)

            version = MPCSignerValidator.checkVersion(it.value)


            val commitment = it.value.eddsaCommitments
            if (commitment?.isValid() != true) {
                throw InvalidData("Missing commitments")
            } else {
                commitment.keyId = it.key
                commitments.add(commitment)
                participatingKeys.add(it.key)
            }
        }

        val retval = mpcWrapper.storeEddsaSignatureCommitments(
                transactionId, commitments.toTypedArray(), version
        )


        MPCSignerValidator.checkValidResult(retval)
        val response = MPCResponse(
                playerId = playerId,
                transaction = transactionId,
                recipients = participatingKeys.toTypedArray(),
                payload = retval,
                phase = Phase.R_BROADCAST
        )


        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Stores each sender's share commitments with the wrapper and answers with an MPCAck for phase
     * GET_SHARES. Unlike most handlers it checks the wrapper result itself: a null or empty ack
     * raises InvalidResponse.INSTANCE instead of going through checkValidResult.
     */
    suspend fun storeShareCommitments(message: MPCMessage): PayloadResponse {
        val tx = MPCSignerValidator.getTransaction(message)
        val msgs = MPCSignerValidator.getInnerMessages(message)
        val ids = arrayListOf<String>()
        val commitments = arrayListOf<MPCCommitments>()
        msgs.forEach {
            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
            val commitment = it.value.commitments ?: throw InvalidData("Missing commitments")
            if (!commitment.isValid()) throw InvalidData("Missing commitments")
            commitment.keyId = it.key
            commitments.add(commitment)
            ids.add(it.key)
        }
        val ack =
            mpcWrapper.storeShareCommitments(tx, commitments.toTypedArray())
        if (ack.isNullOrEmpty()) throw InvalidResponse.INSTANCE
        // The ack is wrapped with the transaction id as its keyId, just as createSecret does with
        // its own ack.
        val response = MPCResponse(
            playerId = playerId,
            transaction = tx,
            phase = Phase.GET_SHARES,
            payload = MPCAck(ack, tx),
            recipients = ids.toTypedArray()
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Collects signing commitments and replies with GAMMA_BROADCAST. Each sender's container must
     * be valid, and so must every commitment inside it. All of them are flattened into one array,
     * so two senders with two commitments each give the wrapper four.
     */
    suspend fun storeSignatureCommitments(message: MPCMessage): PayloadResponse {
        val tx = MPCSignerValidator.getTransaction(message)
        val msgs = MPCSignerValidator.getInnerMessages(message)
        val ids = arrayListOf<String>()
        val commitments = arrayListOf<MPCSignatureCommitment>()
        // As in storeEddsaSigningCommitments, the last inner message decides the version given to
        // the wrapper; MPC_MIN_VERSION is used only when there are no inner messages.
        var version: Int = MPC_MIN_VERSION.toInt()
        msgs.forEach {
            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
            version = MPCSignerValidator.checkVersion(it.value)
            val signatureCommitments = it.value.signatureCommitments
                ?: throw InvalidData("Missing signature commitments")
            if (!signatureCommitments.isValid()) throw InvalidData("Missing signature commitments")
            signatureCommitments.keyId = it.key
            signatureCommitments.commitments.forEach { sc ->
                if (sc.isValid()) {
                    commitments.add(sc)
                } else throw InvalidData("Missing signature commitments")
            }
            ids.add(it.key)
        }

        val ack =
            mpcWrapper.storeSignatureCommitments(tx, commitments.toTypedArray(), version)
        MPCSignerValidator.checkValidResult(ack)
        val response = MPCResponse(
            playerId = playerId,
            transaction = tx,
            phase = Phase.GAMMA_BROADCAST,
            payload = ack,
            recipients = ids.toTypedArray()
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Checks every sender's CMP setup proofs, which must be present and valid, through the wrapper
     * and replies to the same senders with CREATE_CMP_SECRET.
     */
    suspend fun verifyCMPSetupProofs(message: MPCMessage): PayloadResponse {
        val tx = MPCSignerValidator.getTransaction(message)
        val msgs = MPCSignerValidator.getInnerMessages(message)
        val ids = arrayListOf<String>()
        val cmpProofs = arrayListOf<CMPProofs>()
        msgs.forEach {
            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
            val proofs = it.value.cmpProofs ?: throw InvalidData("Missing proofs")
            if (!proofs.isValid()) throw InvalidData("Missing proofs")
            proofs.keyId = it.key
            cmpProofs.add(proofs)
            ids.add(it.key)
        }
        val ack = mpcWrapper.verifySetupProofs(tx, cmpProofs.toTypedArray())
        MPCSignerValidator.checkValidResult(ack)

        val response = MPCResponse(
            playerId = playerId,
            transaction = tx,
            phase = Phase.CREATE_CMP_SECRET,
            payload = ack,
            recipients = ids.toTypedArray()
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Passes the key id straight to the wrapper; nothing is removed from keys here.
     */
    fun cancelKeyCreation(keyId: String) {
        mpcWrapper.cancelKeyCreation(keyId)
    }
}
