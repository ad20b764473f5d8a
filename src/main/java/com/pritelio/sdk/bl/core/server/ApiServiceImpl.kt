/*
 * Connects the MobileBackendService interface to the backend transport. Each interface method only
 * builds a ServiceCall for its endpoint, passing the HeaderProvider, this service and, for some
 * endpoints, the ApiClient and TimeoutInterceptor. sendRequest first offers the Request to every
 * interceptor registered on the ApiClient and stops at the first one that returns a non-empty
 * body. Otherwise it serializes the Request with Api.gson and hands the JSON to
 * OutgoingMessagesManager. Either body is parsed into Api.Result, passed with the request method
 * through the TimeoutInterceptor's handleResponse, and delivered by resuming the caller's
 * coroutine through resume, which skips continuations that are no longer active.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupRequestsBody
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse
import com.pritelio.sdk.bl.core.server.models.ClientVersionBody
import com.pritelio.sdk.bl.core.server.models.CloudCosignerCertificateResponse
import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.server.models.GetBackupResponse
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestResponse
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestResponse
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.Request
import com.pritelio.sdk.bl.core.server.models.RequestAddDeviceSetupResponse
import com.pritelio.sdk.bl.core.server.models.StopAddDeviceSetupRequestsBody
import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupBody
import com.pritelio.sdk.bl.core.server.models.SuccessResponse
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody
import com.pritelio.sdk.bl.core.server.models.TakeoverResponse
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequestBody
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * client supplies the interceptors scanned in sendRequest, and interceptor post-processes every
 * parsed result through handleResponse. provider is not read in this class; it is only forwarded
 * to each ServiceCall.
 */
internal class ApiServiceImpl(
    private val client: ApiClient,
    private val interceptor: TimeoutInterceptor,
    private val provider: HeaderProvider
) : MobileBackendService {

    ///////////////////////////////////////////////////////////////////////////
    // region MobileBackendService function implementations
    ///////////////////////////////////////////////////////////////////////////

    override fun ackMPCMessage(body: MPCMessageRequestBody): ServiceCall<SuccessResponse> {
        // Every factory that returns ServiceCall<SuccessResponse> gets only provider, its body if
        // it has one, and this service. Every other factory also gets client and interceptor, so
        // keep that split in mind when adding an endpoint. A new call object is built on each
        // invocation.
        return AckMpcMessageServiceCall(provider, body, this)
    }

    override fun backupKeys(body: BackupKeyBody): ServiceCall<SuccessResponse> {
        return BackupKeysServiceCall(provider, body, this)
    }

    override fun broadcastMPCMessage(body: MPCBroadcastMessage): ServiceCall<BroadcastMPCMessageResponse> {
        return BroadcastMPCMessageServiceCall(provider, body, client, this, interceptor)
    }

    override fun enrollPlayer(body: PlayerBody): ServiceCall<EnrollPlayerResponse> {
        return EnrollPlayerServiceCall(provider, body, client, this, interceptor)
    }

    override fun enterRecoveryState(): ServiceCall<SuccessResponse> {
        return EnterRecoveryStateCall(provider, this)
    }

    override fun getAddDeviceSetupRequests(body: AddDeviceSetupRequestsBody): ServiceCall<ArrayList<AddDeviceSetupMessage>> {
        return AddDeviceSetupRequestsCall(provider, body, client, this, interceptor)
    }

    override fun getAllKeys(): ServiceCall<ArrayList<GetAllKeysResponse>> {
        return GetAllKeysServiceCall(provider, client, this, interceptor)
    }

    override fun getBackedUpKeys(): ServiceCall<ArrayList<EncryptedKeyResponse>> {
        return BackedUpKeysServiceCall(provider, client, this, interceptor)
    }

    override fun getBackup(): ServiceCall<GetBackupResponse> {
        return GetBackupServiceCall(provider, client, this, interceptor)
    }

    override fun getCloudCosignerCertificate(): ServiceCall<CloudCosignerCertificateResponse> {
        return CloudCosignerCertificateServiceCall(provider, client, this, interceptor)
    }

    override fun getPlayerCertificate(playerId: String): ServiceCall<String> {
        return PlayerCertificateServiceCall(provider, playerId, client, this, interceptor)
    }

    override fun getServiceCertificates(): ServiceCall<CertificatesResponse> {
        return ServiceCertificatesServiceCall(provider, client, this, interceptor)
    }

    override fun pollAddDeviceMessage(body: MPCMessageRequestBody): ServiceCall<AddDeviceSetupMessage> {
        return PollAddDeviceMessageCall(provider, body, client, this, interceptor)
    }

    override fun pollMPCMessage(body: MPCMessageRequestBody): ServiceCall<MPCMessage> {
        return PollMPCMessageCall(provider, body, client, this, interceptor)
    }

    override fun requestAddDeviceSetup(): ServiceCall<RequestAddDeviceSetupResponse> {
        return RequestAddDeviceSetupCall(provider, client, this, interceptor)
    }

    override fun requestEndUserTakeover(body: TakeoverRequestBody): ServiceCall<TakeoverResponse> {
        return RequestEndUserTakeoverCall(provider, body, client, this, interceptor)
    }

    override fun requestMpcAddDevice(body: MPCAddDeviceRequestBody): ServiceCall<MPCAddDeviceRequestResponse> {
        return MpcAddDeviceServiceCall(provider, body, client, this, interceptor)
    }

    override fun requestMpcSetup(body: MPCSetupRequestBody): ServiceCall<MPCSetupRequestResponse> {
        return MpcSetupServiceCall(provider, body, client, this, interceptor)
    }

    override fun requestProvisionAddDeviceSetup(body: ProvisionAddDeviceSetupRequestBody): ServiceCall<SuccessResponse> {
        return ProvisionAddDeviceSetupServiceCall(provider, body, this)
    }

    override fun sendClientVersion(body: ClientVersionBody): ServiceCall<SuccessResponse> {
        return SendClientVersionServiceCall(provider, body, this)
    }

    /**
     * Takes the same BackupKeyBody type as backupKeys but builds a different call object.
     */
    override fun sendMPCPublicKeys(body: BackupKeyBody): ServiceCall<SuccessResponse> {
        return SendMpcPublicKeysServiceCall(provider, body, this)
    }

    override fun stopAddDeviceSetup(body: StopAddDeviceSetupRequestsBody): ServiceCall<SuccessResponse> {
        return StopAddDeviceSetupCall(provider, body, this)
    }

    override fun stopMpcDeviceSetup(): ServiceCall<SuccessResponse> {
        return StopMpcDeviceSetupCall(provider, this)
    }

    override fun stopMpcKeySetup(body: StopMpcKeySetupBody): ServiceCall<SuccessResponse> {
        return StopMpcKeySetupCall(provider, body, this)
    }

    override fun uploadLogs(body: UploadLogsRequestBody): ServiceCall<SuccessResponse> {
        return UploadLogsCall(provider, body, this)
    }

    // endregion

    ///////////////////////////////////////////////////////////////////////////
    // region Request handling
    ///////////////////////////////////////////////////////////////////////////

    fun <T> resume(cont: CancellableContinuation<in Response<T>>, response: Response<T>) {
        // A cancelled or already resumed continuation reports isActive false. Resuming an already
        // resumed one throws IllegalStateException, so a late or second completion is logged and
        // dropped here. A second completion can happen, for example, when an interceptor both
        // returns a body and calls its completion lambda.
        if (cont.isActive) {
            cont.resume(response)
        } else {
            Logger.w("Continuation is not active")
        }
    }

    /**
     * Completes the continuation with the output of interceptor.handleResponse, at most once while
     * it is active. handleResponse receives a null Api.Result when the body is missing or
     * unparsable, when an interceptor invokes its completion lambda, or when the Request cannot be
     * serialized.
     */
    internal fun <T> sendRequest(request: Request, deviceId: String, continuation: CancellableContinuation<in Response<T>>) {
        Logger.d({ "sending request:$request" })
        val method = request.method
        // interceptor here is the TimeoutInterceptor field, because the lambda is defined before
        // the loop whose variable of the same name shadows it. The cast is unchecked because of
        // type erasure, so a mismatch between the real payload and T surfaces only where the
        // caller reads the value.
        val onComplete: (Api.Result<Any?>?) -> Unit = { response ->
            @Suppress("UNCHECKED_CAST")
            resume(continuation, interceptor.handleResponse(method, response) as Response<T>)
        }

        // Note: avoid re-filling the log
        if (request.method != "upload_logs") {
            Logger.d({ "$deviceId - handleOutgoingMessage request:$request" })
        }

        // Shared end point for both intercepted and network replies. errorMessage is only logged;
        // the outcome depends only on whether responseBody parses.
        val callback: (String?, String?) -> Unit = { responseBody, errorMessage ->
            Logger.d({ "$deviceId - handleOutgoingMessage responseBody:$responseBody errorMessage:$errorMessage" })
            val gson = Api.gson
            var result: Api.Result<Any?>? = null
            try {
                // The anonymous TypeToken subclass keeps the full generic Api.Result<Any?> type at
                // runtime, which a plain class literal would lose to erasure.
                val type: Type = object : TypeToken<Api.Result<Any?>>() {}.type
                // For a null or empty responseBody Gson returns null, so result stays null without
                // an exception.
                result = gson.fromJson<Api.Result<Any?>>(responseBody, type)
            } catch (e: Throwable) {
                // Malformed JSON ends up here: result stays null and the call still completes,
                // with null passed to handleResponse.
                Logger.e(e, "Failed to parse message payload")
            }

            result?.let {
                // A server-reported error is only logged. The Result, including its error, still
                // goes to onComplete, so handleResponse decides the outcome.
                it.error?.let { error ->
                    Logger.e("Failed to send message, error:$error")
                }
            }

            onComplete(result)
        }

        // Interceptors are asked in list order. The first one to return a non-null, non-empty body
        // wins and nothing goes over the network; a null or empty return moves on to the next
        // interceptor.
        for (interceptor in client.interceptors()) {
            // If an interceptor invokes this lambda, the call completes through onComplete with a
            // null response.
            val responseBody = interceptor.intercept(deviceId, request, { onComplete(null) })
            if (responseBody.isNotNullAndNotEmpty()) {
                Logger.v({ "Intercepted Api call ${request.method} and return response: $responseBody" })
                // The intercepted body goes through the same parsing as a network reply, with no
                // error message.
                callback(responseBody, null)
                // This return keeps the request from also being sent through
                // OutgoingMessagesManager.
                return
            }
        }

        // If toJson returns null, the elvis branch completes the call at once with a null response
        // and nothing is sent.
        request.toJson(Api.gson)?.let {

            // Note: avoid re-filling the log
            if(!it.contains("upload_logs")) {
                // This check matches the substring anywhere in the JSON, so any request whose
                // payload mentions upload_logs is left out of the log, not only that method.
                Logger.d({ "$deviceId - handleOutgoingMessage request:$it" })
            }

            // Only deviceId and the JSON string are handed over. The reply comes back through
            // callback, which parses it and completes the continuation.
            OutgoingMessagesManager.execute(
                deviceId = deviceId,
                request = it,
                callback = { responseBody, errorMessage ->
                    callback(responseBody, errorMessage)
                }
            )
        } ?: onComplete(null)
    }

    // endregion
}
