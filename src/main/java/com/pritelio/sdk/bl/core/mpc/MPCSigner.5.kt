package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.MPCMTARequest
import com.pritelio.client.mpcwrapper.models.MPCMTAResponse
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.base.zeroBytes
import com.pritelio.client.preferences.preferences.RSAMemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.takeover.TakeoverData

/**
 * Handles takeover and MTA phases of MPC messages. Each inner message is validated against
 * certificateRepository before use.
 */
class MPCSigner(
  private val mpcWrapper: MPCWrapper,
  private val deviceId: String,
  private val playerId: String,
  private val signatureProvider: KeyedSignatureProvider,
  private val certificateRepository: CertificateRepository
) {

  /**
   * Handle takeover message
   */
  suspend fun handleTakeoverMessage(message: MPCMessage, rsaPreference: RSAMemoryPasswordCryptoPreference): TakeoverData {
    var deviceChainCode = ""
    // Keyed by the player-share entry key, not by the outer keyId. Identical decrypted hex values
    // under one key collapse into a single set entry.
    val decryptData = HashMap<String, HashSet<String>>()
    // get keys payload from message
    val messages = MPCSignerValidator.getInnerMessages(message).entries.iterator()

    while (messages.hasNext()) {
      val (keyId, message) = messages.next()
      // verify message
      MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)

      // check player shares
      if (null == message.playerShares || !message.playerShares!!.isValid()) {
        // One inner message without valid player shares aborts the whole takeover before any share
        // is returned.
        throw InvalidData("Missing playerShares")
      }

      // check chainCodes
      if (message.chaincode?.chaincode.isNullOrEmpty()) {
        throw InvalidData("Missing chainCode")
      }
      message.chaincode?.chaincode?.let {
        // Every inner message must carry the same chain code. The first one seen becomes the
        // reference, and any later mismatch aborts the whole takeover.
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

        rsaPreference.value(it.key, password)
          // decrypt data
          .let { result ->
            val res = result.result as ByteArray?
            if (result.error == null && res != null && !res.isZeroBytes()) {
              // result is valid
              val decrypted = res.toHexString()
              decryptData.getOrPut(it.key, { HashSet() }).add(decrypted)
            } else {
              Logger.e("$deviceId - recovering value is not valid, result:${result.result}")
              Logger.e("$deviceId - error:${result.error}")
              Logger.e("$deviceId - result is empty - result:${res?.toHexString()}")
            }
          }
      }
    }

    // no share could be decrypted
    if (decryptData.isEmpty()) {
      // A share that fails to decrypt is only logged. The takeover fails only when no share at all
      // decrypted, so partial results are returned.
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

    items.entries.forEach {
      MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
      if (it.value.mtaRequest == null || !it.value.mtaRequest!!.isValid()) {
        throw InvalidData("missing mta request")
      }
      // Overwrites the request's keyId with the map key. keyIds is filled in the same iteration,
      // so both lists stay index-aligned with what the wrapper receives.
      it.value.mtaRequest!!.keyId = it.key
      messages.add(it.value.mtaRequest!!)
      keyIds.add(it.key)
    }
    // let the MPC wrapper process the MTA requests
    val res = mpcWrapper.onMTAMessage(transaction, messages.toTypedArray())

    // The wrapper result is checked before it is wrapped and signed, so an invalid result is never
    // sent.
    MPCSignerValidator.checkValidResult(res)

    val response = MPCResponse(
      deviceId = playerId,
      transaction = transaction,
      phase = Phase.MTA_RESPONSE,
      keys = res,
      keysIds = keyIds.toTypedArray()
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

    items.entries.forEach {
      MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
      if (it.value.mtaResponse == null || !it.value.mtaResponse!!.isValid()) {
        throw InvalidData("missing mta response")
      }
      // Same keyId stamping and ordering rule as mtaRequest.
      it.value.mtaResponse!!.keyId = it.key
      messages.add(it.value.mtaResponse!!)
      keyIds.add(it.key)
    }

    // let the MPC wrapper process the MTA responses
    val res = mpcWrapper.onMTAMessageReply(transaction, messages.toTypedArray())

    MPCSignerValidator.checkValidResult(res)

    // After MTA replies are processed, the response moves the flow to SIG_VALIDATION_STEP_1 rather
    // than another MTA phase.
    val response = MPCResponse(
      deviceId = playerId,
      transaction = transaction,
      phase = Phase.SIG_VALIDATION_STEP_1,
      keys = res,
      keysIds = keyIds.toTypedArray()
    )
    return PayloadResponse(response).signed(signatureProvider)
  }
}
