/*
 * Top-level hook functions forward events to one shared handler stored in TestInterface.instance.
 * applicationStarted must run first, because it creates that handler from the given Context. Until
 * then instance is null, and the safe call in every other hook drops the event without error. Each
 * hook passes its arguments unchanged to the matching interface method. Those methods have empty
 * default bodies, so only the ones the implementation overrides have any effect.
 */
package com.pritelio.sdk.bl.testframework.fortests

import android.content.Context

/**
 * Each call builds a fresh TestInterfaceImpl and overwrites instance, so calling it twice replaces
 * the earlier handler instead of adding a second one.
 */
fun applicationStarted(context: Context) { TestInterface.instance = TestInterfaceImpl(context) }
fun qrResult(deviceId: String, result: String?) { TestInterface.instance?.qrResult(deviceId, result) }
fun walletConnectQrResult(result: String?) { TestInterface.instance?.walletConnectQrResult(result) }
fun storageManagerInitialized(deviceId: String) { TestInterface.instance?.storageManagerInitialized(deviceId) }
fun environmentUpdated(deviceId: String, environment: String) { TestInterface.instance?.environmentUpdated(deviceId, environment) }
fun csrRequestCompleted(deviceId: String, certificate: String, privateKeyPem: String) { TestInterface.instance?.csrRequestCompleted(deviceId, certificate, privateKeyPem) }
fun messageHandlingCompleted(type: String, id: String, response: String) { TestInterface.instance?.messageHandlingCompleted(type, id, response) }
/**
 * dataType and data may be null and are passed through as they are, with no type check at this
 * level.
 */
fun dataArrived(deviceId: String, dataName: String, dataType: String?, data: Any?) { TestInterface.instance?.dataArrived(deviceId, dataName, dataType, data) }
fun storedData(deviceId: String, namespace: String, key: String, data: String) { TestInterface.instance?.storedData(deviceId, namespace, key, data) }
fun loadedData(deviceId: String, namespace: String, key: String, data: String) { TestInterface.instance?.loadedData(deviceId, namespace, key, data) }
fun deletedData(namespace: String, key: String) { TestInterface.instance?.deletedData(namespace, key) }
fun publicBackupPairResult(publicKey: String?, backupKey: String?, attempt: Int?) { TestInterface.instance?.publicBackupPairResult(publicKey, backupKey, attempt) }
fun backupPairResult(privateKey: String, publicKey: String?, backupKey: String?, attempt: Int?) { TestInterface.instance?.backupPairResult(privateKey, publicKey, backupKey, attempt) }
fun certificateVerifierInfo(name: String, value: String?) { TestInterface.instance?.certificateVerifierInfo(name, value) }
fun signerInitialized(tenantId: String) { TestInterface.instance?.signerInitialized(tenantId) }
fun reportSignedData(signedData: String, signature: String?) { TestInterface.instance?.reportSignedData(signedData, signature) }
fun nextSecureRandom(data: String) { TestInterface.instance?.nextSecureRandom(data) }
fun responseReceived(url: String, method: String?, requestData: String, data: String, code: Int, headers: Map<String, Any?>) { TestInterface.instance?.responseReceived(url, method, requestData, data, code, headers) }
/**
 * The hook and the interface method have different names, so renaming one leaves the other
 * unchanged.
 */
fun playerCertificateVerified(playerId: String, playerIdFormat: String, verified: Boolean, certificate: String) { TestInterface.instance?.playerCertificateVerifiedInfo(playerId, playerIdFormat, verified, certificate) }
fun messageArrived(deviceId: String, iat: String, id: String, rawMessage: String, type: String, txId: String) { TestInterface.instance?.messageArrived(deviceId, iat, id, rawMessage, type, txId) }

interface TestInterface {
    /**
     * The field is typed as TestInterfaceImpl rather than TestInterface, so the hooks can only
     * dispatch to that class, and internal limits who can assign it to this module.
     */
    companion object { internal var instance: TestInterfaceImpl? = null }
    /**
     * Every method here has an empty default body, so an implementation overrides only the events
     * it needs and the rest are ignored.
     */
    fun qrResult(deviceId: String, result: String?) { }
    fun walletConnectQrResult(result: String?) { }
    fun storageManagerInitialized(deviceId: String) { }
    fun environmentUpdated(deviceId: String, environment: String) { }
    fun csrRequestCompleted(deviceId: String, certificate: String, privateKeyPem: String) { }
    fun messageHandlingCompleted(type: String, id: String, response: String) { }
    fun dataArrived(deviceId: String, dataName: String, dataType: String?, data: Any?) { }
    fun storedData(deviceId: String, namespace: String, key: String, data: String) { }
    fun loadedData(deviceId: String, namespace: String, key: String, data: String) { }
    fun deletedData(namespace: String, key: String) { }
    fun publicBackupPairResult(publicKey: String?, backupKey: String?, attempt: Int?) { }
    fun backupPairResult(privateKey: String, publicKey: String?, backupKey: String?, attempt: Int?) { }
    fun certificateVerifierInfo(name: String, value: String?) { }
    fun signerInitialized(tenantId: String) { }
    fun reportSignedData(signedData: String, signature: String?) { }
    /**
     * The suppression covers data, which the empty default body never reads.
     */
    @Suppress("UNUSED_PARAMETER")
    fun nextSecureRandom(data: String) { }
    fun responseReceived(url: String, method: String?, requestData: String, data: String, code: Int, headers: Map<String, Any?>) { }
    fun playerCertificateVerifiedInfo(playerId: String, playerIdFormat: String, verified: Boolean, certificate: String) { }
    /**
     * The six string arguments arrive in the same order the messageArrived hook receives them.
     */
    fun messageArrived(deviceId: String, iat: String, id: String, rawMessage: String, type: String, txId: String) { }
}
