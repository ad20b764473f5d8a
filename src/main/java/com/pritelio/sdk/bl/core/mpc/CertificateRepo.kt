/*
 * Resolves signature verifiers for MPC players. It downloads their PEM certificates from the
 * server, checks them against the environment's CA through its certificate fetcher, and imports
 * the public key into a per-player verifier kept by the storage manager. The cloud cosigner lookup
 * also stores the cosigner's player id once its imported key can verify. A failed download, a
 * failed CA check or a key that cannot verify is logged and reported to the caller as null.
 */
package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.pemToPublicKey
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.CloudCosignerCertificateResponse
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.KeyedVerificationProvider
import com.pritelio.sdk.bl.logger.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

internal class CertificateRepo(context: Context, private val deviceId: String) : CoroutineScope,
    CertificateRepository {
    /**
     * Storage is scoped to this device id and supplies the environment, the API client
     * configuration and the per-player verifier keys.
     */
    private val storageManager = StorageManager.get(context, deviceId)

    private val job: CompletableJob = Job()

    /**
     * A new context is built on each access, but every one shares the same job, so cancelling that
     * job cancels coroutines launched in this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Downloads the cloud cosigner certificate, verifies it against the environment's trusted CA
     * and imports its public key into the verifier of the cosigner player
     */
    override suspend fun getCloudCosignerPlayerCertificate(): KeyedVerificationProvider? {
        val envInfo = storageManager.environment()
        Logger.i("$deviceId - requesting to download certificate for cloud cosigner")
        // Declared outside the try so the catch block and the final error log can name the player
        // id; it stays null if failure happens before the body is read.
        var cosignerPlayerIdUsed: String? = null
        try {


            // The request runs synchronously on the caller's dispatcher, because this suspend
            // function does not switch to the scope's IO context.
            val response = Api.with(storageManager).getCloudCosignerCertificate().execute()
            if (response.isSuccessful) {
                val data: CloudCosignerCertificateResponse? = response.body()
                if (data != null) {
                    cosignerPlayerIdUsed = data.playerId
                    val certificate = data.cert
                    // A missing or empty player id or certificate returns at once, before any CA
                    // check, and skips the final "can NOT be verified" log.
                    if (cosignerPlayerIdUsed.isNullOrEmpty() || certificate.isNullOrEmpty()) {
                        Logger.e(
                            "$deviceId - could not download certificate for cloud cosigner, playerId: $cosignerPlayerIdUsed",
                        )
                        return null
                    }

                    Logger.i("$deviceId - downloaded certificate for cosignerPlayerId:$cosignerPlayerIdUsed, for env:${envInfo.env()}")

                    val certVerified =
                        envInfo.certificateFetcher().verifyPlayerCertificate(false, certificate)

                    Logger.i("$deviceId - verified the certificate for $cosignerPlayerIdUsed, verified: $certVerified for env:${envInfo.env()}")

                    if (certVerified) {
                        // The verifier is keyed by the cosigner's player id exactly as the server
                        // returned it, without the playerIdFormat step used in
                        // playerMessageVerifier.
                        val verifierNew =
                            storageManager.getPlayerCertificateKey(cosignerPlayerIdUsed)
                        verifierNew.importKey(certificate.pemToPublicKey())
                        // The verifier is returned and the cosigner id persisted only if it can
                        // verify after the import; otherwise control falls through to the failure
                        // log and null.
                        val canVerifyNew = verifierNew.canVerify()
                        if (canVerifyNew) {
                            Logger.i("$deviceId - cloud cosigner certificate can be verified for $cosignerPlayerIdUsed for env:${envInfo.env()}")
                            storageManager.cloudCosignerPlayerId.set(cosignerPlayerIdUsed)
                            return verifierNew
                        }
                    }
                }
            } else {
                Logger.e("$deviceId - could not download certificate for cloud cosigner")
            }
        } catch (t: Throwable) {
            Logger.e(
                t,
                "$deviceId - failed to download cloud cosigner certificate for $cosignerPlayerIdUsed for env:${envInfo.env()}",
            )
        }
        // Reached after a failed HTTP status, a null body, a failed CA check or an imported key
        // that still cannot verify.
        Logger.e("$deviceId - cloud cosigner certificate can NOT be verified for $cosignerPlayerIdUsed for env:${envInfo.env()}")
        return null
    }

    /**
     * Returns the stored verifier of the player if it can already verify; otherwise downloads the
     * player certificate, verifies it against the environment's CA and imports its public key
     */
    override suspend fun playerMessageVerifier(playerId: String): KeyedVerificationProvider? {
        val envInfo = storageManager.environment()

        // Storage lookups and the download use the formatted id, while the log lines also show the
        // raw id for tracing.
        val formattedPlayerId = MPCWrapper.playerIdFormat(playerId)

        val verifierNew = storageManager.getPlayerCertificateKey(formattedPlayerId)
        // A verifier that already holds a usable key is returned at once, so a player resolved
        // before needs no network request.
        if (verifierNew.canVerify()) {
            Logger.i("$deviceId - certificate can be verified for $playerId")
            return verifierNew
        }

        // Mobile players' certificates are checked by the untrusted-CA verifier and all others by
        // the trusted one, through verifyPlayerCertificate's first argument.
        val isMobile = MPCWrapper.isMobile_PlayerId(playerId)

        Logger.i("$deviceId - requesting download certificate for $formattedPlayerId,isMobile:$isMobile foe env:${envInfo.env()}")
        try {
            val response = Api.with(storageManager).getPlayerCertificate(formattedPlayerId).execute()
            if (response.isSuccessful) {
                val pemPlayerCert = response.body()
                if (pemPlayerCert != null) {
                    Logger.i("$deviceId - downloaded certificate for cosignerPlayerId:$formattedPlayerId, playerId:$playerId, for env:${envInfo.env()}")

                    val certVerified =
                        envInfo.certificateFetcher().verifyPlayerCertificate(isMobile, pemPlayerCert)

                    Logger.i("$deviceId - verified the certificate for $formattedPlayerId,isMobile:$isMobile, verified: $certVerified for env:${envInfo.env()}")

                    // A certificate that fails the CA check is never imported, so the verifier
                    // stays unable to verify and the method ends by returning null.
                    if (certVerified) {
                        verifierNew.importKey(pemPlayerCert.pemToPublicKey())
                    }
                }
            } else {
                Logger.e("$deviceId - could not download certificate for:$playerId , format: $formattedPlayerId, isMobile:$isMobile")
            }
        } catch (t: Throwable) {
            Logger.e(
                t,
                "$deviceId - failed to download certificate for $playerId, format: $formattedPlayerId, isMobile:$isMobile",
            )
        }

        // Success is judged only by the verifier's state after the attempt, whichever step failed
        // or threw.
        if (verifierNew.canVerify()) {
            Logger.i("$deviceId - certificate can be verified for $playerId, format: $formattedPlayerId, isMobile:$isMobile")
            return verifierNew
        }
        Logger.e("$deviceId - certificate can NOT be verified for $playerId, format: $formattedPlayerId, isMobile:$isMobile")
        return null
    }
}
