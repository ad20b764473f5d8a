/*
 * Downloads service certificates and imports each CertificateType's certificate into that type's
 * signature verifier for the current environment. The result is true only when the response
 * succeeded and every type both imported its certificate and can then verify; any exception gives
 * false.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.mpcwrapper.fromCertificate
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.logger.Logger

// Re-download certificates and import them to the verifier
// Returns boolean whether operation is successful or not
internal suspend fun Api.redownloadCertificates(headerProvider: HeaderProvider): Boolean {
	return try {
		val environment = headerProvider.environment()
		val env = environment.env()
		val deviceId = headerProvider.deviceId()
		Logger.i("$deviceId - start redownloadCertificates for env:$env logTag:${environment.logTag}")
		val certificates = with(headerProvider).serviceCertificates.execute()
		val certificatesResponse: CertificatesResponse? = certificates.body()
		Logger.i("$deviceId - redownloadCertificates isSuccessful: ${certificates.isSuccessful} for env:$env logTag:${environment.logTag}")
		// Starts true only if a body arrived. A missing verifier, a missing certificate, a failed
		// import or a verifier that still can't verify each clear it, but the loop goes on so the
		// other types still import.
		var importedAllCertificates = certificatesResponse != null
		CertificateType.values().forEach {
			if (it.signatureVerifiers[env] == null) {
				// Shouldn't happen
				Logger.e("$deviceId - Expecting certificateType:$it signatureVerifier for env:$env logTag: ${environment.logTag} to be initialized by now")
				importedAllCertificates = false
			}
			// Certificates are looked up by the enum constant's name, so renaming a
			// CertificateType changes which key is read.
			val certificate = certificatesResponse?.getKey(it.name)
			if (certificate != null) {
				try {
					it.signatureVerifiers[env]?.importKey(fromCertificate(certificate))
					if (it.signatureVerifiers[env]?.canVerify() == true) {
						Logger.i("$deviceId - successfully imported: ${it.name}")
					} else {
						importedAllCertificates = false
					}
				} catch (t: Throwable) {
					Logger.e("$deviceId -Could not import certificate:${it.name}", t)
					importedAllCertificates = false
				}
			} else {
				importedAllCertificates = false
			}
		}

		Logger.i("$deviceId - isSuccessful: ${certificates.isSuccessful}, importedAllCertificates:$importedAllCertificates")

		certificates.isSuccessful && importedAllCertificates
	} catch (t: Throwable) {
		// Any throw, including from the network call, becomes false without being logged.
		false
	}
}
