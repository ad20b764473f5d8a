/*
 * Keeps one shared ServiceLocator for the process: getInstance builds a ServiceLocatorImpl on
 * first call, and setInstance lets tests replace it or pass null so the next call rebuilds it.
 */
package com.pritelio.sdk.bl.core

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.takeover.TakeoverRepo

interface ServiceLocator {
    fun getTakeoverRepo(context: Context, deviceId: String): TakeoverRepo
    fun getJwtVerifier(): JWTVerifier
    fun metadataPayloadVerifier(payloadCertificateType: CertificateType?): JWTVerifier?
    fun payloadVerifier(payloadCertificateType: CertificateType?): JWTVerifier?

    companion object {
        @Volatile
        private var instance: ServiceLocator? = null

        fun getInstance(): ServiceLocator {
            // Re-reading inside the lock stops two racing threads from each building an instance;
            // @Volatile makes the stored one visible to unlocked reads.
            return instance ?: synchronized(this) {
                instance ?: ServiceLocatorImpl().also { instance = it }
            }
        }

        @VisibleForTesting(otherwise = VisibleForTesting.NONE)
        fun setInstance(instance: ServiceLocator? = null) {
            this.instance = instance
        }
    }
}
