package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider

/**
 * Internal factor class for creating a new instance of the MPC signer.
 */
internal class MPCSignerFactory {
    /**
    Internal use only.
    wrap an MPC signer on top of existing user to manage/use an mpc key.
    @param context Context of the application.
    @param mpcWrapper instance of [MPCWrapper]
    @param deviceId the device id for the player.
    @param keyedSignatureProvider the keyed signature provider.
    @param certificateRepo (optinal) Mockable certificate repository.
     */
    fun create(
        context: Context,
        deviceId: String,
        mpcWrapper: MPCWrapper,
        keyedSignatureProvider: KeyedSignatureProvider,
        certificateRepo: CertificateRepository = createCertificateRepo(context, deviceId)
    ): MPCSigner {
        // Runs before the signer is built, so a test override sees the wrapper before MPCSigner
        // uses it.
        onMPCWrapper(mpcWrapper)
        return MPCSigner(context, deviceId, mpcWrapper, keyedSignatureProvider, certificateRepo)
    }

    // Test hook invoked with the wrapper before a signer is created.
    @VisibleForTesting
    fun onMPCWrapper(
        mpcWrapper: MPCWrapper
    ) {
    }

    /**
     * Used only when the caller omits certificateRepo, since Kotlin evaluates the default argument
     * at each such call.
     */
    @VisibleForTesting
    fun createCertificateRepo(context: Context, deviceId: String): CertificateRepository {
        return CertificateRepo(context, deviceId)
    }

    internal companion object {
        /**
         * One shared factory, so a test can replace its hooks in one place.
         */
        private val instance = MPCSignerFactory()

        fun getInstance(): MPCSignerFactory = instance
    }
}
